/*
 * Serializable record of a type string and a required id; decoding fails if either is missing.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class VoidTransactionData(
    val type: String,
    val id: String
)
