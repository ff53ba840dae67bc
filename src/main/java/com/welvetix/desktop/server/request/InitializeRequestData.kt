/*
 * Serializable session-initialization payload in which only type is required; every other property
 * defaults to null, so kotlinx.serialization can decode input that omits those keys.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

/**
 * Request data used to initialize a session.
 *
 * @param type Device type
 * @param marketplace Marketplace
 * @param seller Seller
 * @param accessKey Access key
 * @param devicePort Device port
 * @param endpoints Endpoints object containing host, lambda and asyncConfirm endpoints
 */
@Serializable
data class InitializeRequestData(
    val type: String,
    val marketplace: String? = null,
    val seller: String? = null,
    val accessKey: String? = null,
    val devicePort: String? = null,
    val endpoints: Endpoints? = null
) {
    @Serializable
    data class Endpoints(
        val host: String? = null,
        val lambda: String? = null,
        val asyncConfirm: String? = null
    )
}
