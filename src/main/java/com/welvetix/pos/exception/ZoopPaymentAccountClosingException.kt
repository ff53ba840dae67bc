/*
 * ZoopPaymentException subtype that overrides message, defaulting it to "account closing".
 */
package com.welvetix.pos.exception

internal class ZoopPaymentAccountClosingException(override val message: String = "account closing"): ZoopPaymentException(message)
