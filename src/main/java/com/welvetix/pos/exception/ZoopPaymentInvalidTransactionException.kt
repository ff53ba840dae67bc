/*
 * Payment failure for an invalid transaction, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInvalidTransactionException(override val message: String = "invalid transaction") : ZoopPaymentException(message)
