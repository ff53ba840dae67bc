/*
 * A serializable API result holding the original URL, its original parameters and the settings
 * parameters.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class ApiSettingsResult(
    val originalUrl: String,
    val originalParameters: List<OriginalParameter>,
    val parameters: Parameters
) : ApiResult()
