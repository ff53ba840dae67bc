/*
 * Payment exception whose message defaults to "system error" and overrides the inherited message
 * property.
 */
package com.welvetix.pos.exception

class ZoopPaymentSystemErrorException(override val message: String = "system error") : ZoopPaymentException(message)
