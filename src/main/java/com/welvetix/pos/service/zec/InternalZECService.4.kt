/*
 * Implements ZECService from an access token and an optional base URL, and holds the
 * kotlinx-serializable request bodies for confirming or rejecting a transaction and for sending an
 * SMS about a payments transaction.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * Neither constructor parameter is declared with val, so both are visible only during
 * construction, and baseUrl is null when the caller omits it.
 */
class InternalZECService(
    accessToken: String,
    baseUrl: String? = null,
) : ZECService {




    // Request body for confirming or rejecting a transaction.
    @Serializable
    data class ConfirmRequestBody(
        val marketplaceId: String,
        val transactionId: String,
        val confirm: Boolean
    )



    // Request body for sending an SMS about a payments transaction.
    @Serializable
    data class PaymentsTransactionIdSendSmsRequestBody(
        val paymentsTransactionId: String,
        val phoneNumber: String,
        val marketplaceId: String,
        val sellerId: String,
        val terminalId: String
    )


}
