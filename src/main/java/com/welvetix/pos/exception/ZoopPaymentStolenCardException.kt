/*
 * Payment exception whose message defaults to "stolen card" and overrides the inherited message
 * property.
 */
package com.welvetix.pos.exception

class ZoopPaymentStolenCardException(override val message: String = "stolen card") : ZoopPaymentException(message)
