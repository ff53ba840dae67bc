/*
 * Holds a payment request that kotlinx.serialization can decode, with the amount as a Long and
 * free-form JSON metadata.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Input may omit any field that has a default, which makes installments 1 and leaves the other
 * optional fields null.
 */
@Serializable
data class PaymentRequestData(
    val type: String,
    val amount: Long,
    val paymentType: Int,
    val installments: Int = 1,
    val referenceId: String? = null,
    val metadata: JsonObject? = null,
    val serialNumber: String? = null,
)
