/*
 * Payment failure for a lost card, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentLostCardException(override val message: String = "lost card") : ZoopPaymentException(message)
