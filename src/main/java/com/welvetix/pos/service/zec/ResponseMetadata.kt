/*
 * Serializable ApiResult holding only a request id, serialized under key "RequestId".
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class ResponseMetadata(
    val RequestId: String
) : ApiResult()
