/*
 * Serializable body reporting the key check outcome, with hasKey taken from the SDK response.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
internal data class ZoopKeyStatusResponse(
    val type: String,
    val status: String,
    val message: String? = null,
    val hasKey: Boolean
): ResponseBody
