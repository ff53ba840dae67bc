/*
 * Holds the fields parsed from a table load request message.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class TableLoadRequestData(
    val type: String,
    val serialNumber: String? = null
)
