/*
 * Payment exception whose message defaults to "transaction in progress" and overrides the
 * inherited message property.
 */
package com.welvetix.pos.exception

class ZoopPaymentTransactionInProgressException(override val message: String = "transaction in progress") : ZoopPaymentException(message)
