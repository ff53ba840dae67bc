/*
 * Serializable reply to a newer-version query, where only hasNewVersion is required and the other
 * fields default to null.
 */
package com.welvetix.desktop.server.update

import kotlinx.serialization.Serializable

@Serializable
data class NewerVersionQueryResponse(
    val hasNewVersion: Boolean,
    val version: String? = null,
    val link: String? = null,
    val forceUpdate: Boolean? = null
)
