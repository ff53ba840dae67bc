/*
 * Payment failure for an invalid destination account, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInvalidToSpecifiedAccountException(override val message: String = "invalid \"to\" specified account") : ZoopPaymentException(message)
