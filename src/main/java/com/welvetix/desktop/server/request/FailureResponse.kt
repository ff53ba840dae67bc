/*
 * Serializable failure response body with a type, a status, a message and a numeric status code.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * EncodeDefault makes statusCode appear in the output even when it keeps its default of -1.
 */
@Serializable
data class FailureResponse(
    val type: String,
    val status: String,
    val message: String,
    @EncodeDefault
    val statusCode: Int = -1
): ResponseBody
