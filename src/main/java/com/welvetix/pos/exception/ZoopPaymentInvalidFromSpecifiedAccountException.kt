/*
 * Payment failure for an invalid source account, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInvalidFromSpecifiedAccountException(override val message: String = "invalid \"from\" specified account") : ZoopPaymentException(message)
