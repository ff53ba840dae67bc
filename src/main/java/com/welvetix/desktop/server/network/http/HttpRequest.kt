package com.welvetix.desktop.server.network.http

import io.ktor.http.Url

/**
 * Data class representing a HTTP Request
 */
data class HttpRequest(
    
    /**
     * Url
     */
    val url: Url,
    
    /**
     * Header parameter map
     */
    val headers: Map<String, String>? = null,
    
    /**
     * Method
     */
    val method: HttpMethod = HttpMethod.GET,
    
    /**
     * Body
     */
    val body: String? = null
    
)
