/*
 * Serializable record of a type string and an optional serial number, null when absent from input.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class VoidRequestData(
    val type: String,
    val serialNumber: String? = null
)
