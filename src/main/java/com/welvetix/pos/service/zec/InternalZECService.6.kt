/*
 * Implements ZECService over a privately held TransactionTargetStateManager and defines the
 * serializable body that starts a payment.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization defaults, the nested body's property names become its serialized
 * keys, so cpf_cnpj and brand_id stay snake_case beside the camelCase fields.
 */
internal class InternalZECService(
    private val targetStateManager: TransactionTargetStateManager
) : ZECService {

    // Body of the request that starts a payment.
    @Serializable
    data class StartPaymentRequestBody(
        val marketplaceId: String,
        val sellerId: String,
        val serialNumber: String,
        val amount: String,
        val terminalTransactionId: String,
        val referenceId: String,
        val cpf_cnpj: String,
        val brand_id: String,
        val description: String
    )
}
