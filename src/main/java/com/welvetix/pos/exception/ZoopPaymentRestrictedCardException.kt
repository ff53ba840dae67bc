/*
 * Payment exception whose message defaults to "restricted card" and overrides the inherited
 * message property.
 */
package com.welvetix.pos.exception

class ZoopPaymentRestrictedCardException(override val message: String = "restricted card") : ZoopPaymentException(message)
