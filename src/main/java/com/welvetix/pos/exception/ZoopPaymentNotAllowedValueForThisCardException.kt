/*
 * Payment failure for a value the card disallows, with a non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentNotAllowedValueForThisCardException(override val message: String = "not allowed value for this card") : ZoopPaymentException(message)
