/*
 * The HTTP verbs an HttpRequest can carry.
 */
package com.welvetix.pos.service.network

enum class HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    TRACE
}
