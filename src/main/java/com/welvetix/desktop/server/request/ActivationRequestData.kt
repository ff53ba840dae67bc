/*
 * Serializable request body holding an activation type, optional serial number and optional
 * theme-download flag.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be left out of the serialized input.
 */
@Serializable
data class ActivationRequestData(
    val type: String,
    val serialNumber: String? = null,
    var downloadTheme: Boolean? = null
)
