/*
 * Serializable ApiResult holding a single activation token and no other fields.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class CreateZoopActivationTokenResult(
    val token: String,
) : ApiResult()
