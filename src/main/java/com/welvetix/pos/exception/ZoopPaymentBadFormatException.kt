/*
 * ZoopPaymentException subtype that overrides message, defaulting it to "bad format".
 */
package com.welvetix.pos.exception

internal class ZoopPaymentBadFormatException(override val message: String = "bad format"): ZoopPaymentException(message)
