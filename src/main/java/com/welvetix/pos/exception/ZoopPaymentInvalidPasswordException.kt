/*
 * Payment failure for an invalid password, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInvalidPasswordException(override val message: String = "invalid password") : ZoopPaymentException(message)
