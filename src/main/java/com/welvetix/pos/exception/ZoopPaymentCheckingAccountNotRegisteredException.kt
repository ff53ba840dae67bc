/*
 * ZoopPaymentException subtype that overrides message, defaulting to "checking account not
 * registered".
 */
package com.welvetix.pos.exception

internal class ZoopPaymentCheckingAccountNotRegisteredException(override val message: String = "checking account not registered"): ZoopPaymentException(message)
