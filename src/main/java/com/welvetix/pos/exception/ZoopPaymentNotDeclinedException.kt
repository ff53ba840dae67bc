/*
 * Payment exception whose message defaults to "not declined", passed up to ZoopPaymentException.
 */
package com.welvetix.pos.exception

class ZoopPaymentNotDeclinedException(override val message: String = "not declined") : ZoopPaymentException(message)
