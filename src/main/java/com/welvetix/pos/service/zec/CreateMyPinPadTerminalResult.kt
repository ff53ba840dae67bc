/*
 * Serializable ApiResult carrying two non-null string identifiers; neither has a default, so
 * decoding requires both.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class CreateMyPinPadTerminalResult(
        val zoopTerminalId: String,
        val merchantId: String
) : ApiResult()
