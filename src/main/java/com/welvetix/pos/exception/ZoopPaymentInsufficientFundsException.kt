/*
 * Payment failure for insufficient funds, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInsufficientFundsException(override val message: String = "insufficient funds") : ZoopPaymentException(message)
