/*
 * ZoopPaymentException subtype that overrides message, defaulting to "bank does not belong to
 * acquirer".
 */
package com.welvetix.pos.exception

internal class ZoopPaymentBankDoesNotBelongToAcquirerException(override val message: String = "bank does not belong to acquirer"): ZoopPaymentException(message)
