/*
 * Serializable activation reply implementing ResponseBody; type and status are required, every
 * other field may be absent.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so JSON missing those keys still decodes.
 */
@Serializable
data class ActivationResponse(
    val type: String,
    val status: String,
    val message: String? = null,
    val marketplace: String? = null,
    val seller: String? = null,
    val accessKey: String? = null,
    val terminal: String? = null,
    val sellerName: String? = null
): ResponseBody
