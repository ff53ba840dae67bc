package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

class InternalZECService(
    private val baseService: BaseService,
    private val zecUrl: String,
    private val count: Int = 3
) : ZECService {

    // Request body carrying the receipt, phone, marketplace, seller and terminal
    // identifiers for sending a receipt by SMS.
    @Serializable
    data class ReceiptIdSendSmsRequestBody(
        val receiptId: String,
        val phoneNumber: String,
        val marketplaceId: String,
        val sellerId: String,
        val terminalId: String
    )

}
