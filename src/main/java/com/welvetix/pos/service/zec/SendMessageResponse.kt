/*
 * Serializable reply pairing metadata with a send result, typed as an ApiResult.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(
    val ResponseMetadata: ResponseMetadata,
    val SendMessageResult: SendMessageResult
) : ApiResult()
