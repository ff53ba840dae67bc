/*
 * Payment exception whose message defaults to "unauthorized" and overrides the inherited message
 * property.
 */
package com.welvetix.pos.exception

class ZoopPaymentUnauthorizedException(override val message: String = "unauthorized") : ZoopPaymentException(message)
