/*
 * Serializable ApiResult holding a payment's status and identifiers; serialized keys match
 * property names exactly.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class PaymentResult(
    val end_to_end_id: String,
    val status: String,
    val transactionId: String,
    val terminalTransactionId: String,
) : ApiResult()
