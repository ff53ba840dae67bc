/*
 * Payment failure for an invalid transaction value, carrying its own non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentInvalidTransactionValueException(override val message: String = "invalid transaction value") : ZoopPaymentException(message)
