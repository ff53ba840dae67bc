/*
 * Payment failure for an exceeded withdrawal, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentExceedWithdrawException(override val message: String = "exceeded withdraw") : ZoopPaymentException(message)
