package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

/**
 * Transaction ID response sent to client
 */
@Serializable
data class TransactionIdResponse(
    val type: String,
    val status: String,
    val message: String? = null,
    val transactionId: String
) : ResponseBody
