/*
 * Serializable response carrying a QR code string with type, status and an optional message.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class QrCodeResponse(
    val type: String,
    val status: String,
    val message: String? = null,
    val qrCode: String,
): ResponseBody
