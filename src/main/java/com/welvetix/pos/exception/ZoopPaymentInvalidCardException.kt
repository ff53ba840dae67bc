/*
 * Payment failure for an invalid card, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInvalidCardException(override val message: String = "invalid card") : ZoopPaymentException(message)
