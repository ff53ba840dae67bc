/*
 * Payment exception whose message defaults to "undone transaction" and overrides the inherited
 * message property.
 */
package com.welvetix.pos.exception

class ZoopPaymentUndoneTransactionException(override val message: String = "undone transaction") : ZoopPaymentException(message)
