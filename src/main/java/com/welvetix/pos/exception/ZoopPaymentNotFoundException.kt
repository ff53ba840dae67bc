/*
 * Payment exception whose message defaults to "not found" and overrides the inherited message
 * property.
 */
package com.welvetix.pos.exception

class ZoopPaymentNotFoundException(override val message: String = "not found") : ZoopPaymentException(message)
