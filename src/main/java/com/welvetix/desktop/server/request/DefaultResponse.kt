/*
 * Serializable response body that carries a type, a status and a message, all as plain strings.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class DefaultResponse(
    val type: String,
    val status: String,
    val message: String,
): ResponseBody
