/*
 * Serializable ApiResult holding an activation token along with a terminal id and publishable key.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class CreateSymbioticActivationTokenResult(
    val token: String,
    val zoopTerminalId: String,
    val publishableKey: String,
) : ApiResult()
