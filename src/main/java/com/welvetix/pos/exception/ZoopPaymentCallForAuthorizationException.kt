/*
 * ZoopPaymentException subtype that overrides message, defaulting it to "call for authorization".
 */
package com.welvetix.pos.exception

internal class ZoopPaymentCallForAuthorizationException(override val message: String = "call for authorization"): ZoopPaymentException(message)
