/*
 * Payment failure for an expired card, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentExpiredCardException(override val message: String = "expired card") : ZoopPaymentException(message)
