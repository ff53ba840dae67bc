/*
 * Carries a Pix payment's fields for kotlinx.serialization JSON; only amount is required, and
 * every other field defaults to null.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PixPaymentData(
    val amount: Long,
    val referenceId: String? = null,
    val metadata: JsonObject? = null,
    val displayOnPinPad: Boolean? = null,
    val serialNumber: String? = null,
)
