/*
 * Serializable ApiResult for the activation token status: whether the token was validated and,
 * once it is, the marketplace, seller and key of the session it activates. The identity fields
 * are null while the token is not yet valid.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class GetZoopActivationTokenStatusResult(
    val isValid: Boolean,
    val marketplaceId: String? = null,
    val sellerId: String? = null,
    val sellerName: String? = null,
    val publishableKey: String? = null,
    val cfgCommand: String? = null,
) : ApiResult()
