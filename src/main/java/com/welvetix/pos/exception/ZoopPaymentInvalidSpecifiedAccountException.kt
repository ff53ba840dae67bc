/*
 * Payment failure for an invalid specified account, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInvalidSpecifiedAccountException(override val message: String = "invalid specified account") : ZoopPaymentException(message)
