/*
 * Immutable description of one HTTP call: target, headers, query parameters, timeout, verb and
 * body.
 */
package com.welvetix.pos.service.network

data class HttpRequest(
    val baseUrl: String,
    val path: String,
    val header: Map<String, String>,
    val query: Map<String, String>,
    val timeout: Int,
    val method: HttpMethod,
    val body: String
)
