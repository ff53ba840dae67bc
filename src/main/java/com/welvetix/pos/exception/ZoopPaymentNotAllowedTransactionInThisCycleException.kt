/*
 * Payment failure for a transaction disallowed in this cycle, with a non-null message.
 */
package com.welvetix.pos.exception

class ZoopPaymentNotAllowedTransactionInThisCycleException(override val message: String = "not allowed transaction in this cycle") : ZoopPaymentException(message)
