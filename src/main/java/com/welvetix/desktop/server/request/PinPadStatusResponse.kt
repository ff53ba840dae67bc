/*
 * Serializable reply body pairing the PIN pad connection flag with type, status and message.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class PinPadStatusResponse(
    val type: String,
    val status: String,
    val message: String? = null,
    val isConnected: Boolean
): ResponseBody
