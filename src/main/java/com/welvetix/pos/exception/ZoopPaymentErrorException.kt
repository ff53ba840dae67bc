/*
 * Generic payment error that reports the given message, or "payment Error" when none is passed.
 */
package com.welvetix.pos.exception

class ZoopPaymentErrorException(override val message: String = "payment Error") : ZoopPaymentException(message)
