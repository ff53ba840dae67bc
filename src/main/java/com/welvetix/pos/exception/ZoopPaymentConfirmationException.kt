/*
 * ZoopPaymentException subtype that overrides message, defaulting it to "cannot confirm payment".
 */
package com.welvetix.pos.exception

internal class ZoopPaymentConfirmationException(override val message: String = "cannot confirm payment"): ZoopPaymentException(message)
