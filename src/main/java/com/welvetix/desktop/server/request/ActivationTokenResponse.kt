/*
 * Serializable ResponseBody holding an activation token, type and status; message defaults to null
 * when absent.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class ActivationTokenResponse(
    val type:String,
    val status:String,
    val message:String? =null,
    val token:String

):ResponseBody
