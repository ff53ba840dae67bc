/*
 * ZoopPaymentException subtype that overrides message, defaulting it to "card without
 * registering".
 */
package com.welvetix.pos.exception

internal class ZoopPaymentCardWithoutRegisteringException(override val message: String = "card without registering"): ZoopPaymentException(message)
