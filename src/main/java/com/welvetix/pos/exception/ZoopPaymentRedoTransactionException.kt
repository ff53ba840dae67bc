/*
 * Payment exception whose message defaults to "redo transaction" and overrides the inherited
 * message property.
 */
package com.welvetix.pos.exception

class ZoopPaymentRedoTransactionException(override val message: String = "redo transaction") : ZoopPaymentException(message)
