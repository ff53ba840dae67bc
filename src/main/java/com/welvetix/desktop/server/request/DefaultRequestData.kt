/*
 * Serializable request body whose only field is a type string.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class DefaultRequestData(
    val type:String
)
