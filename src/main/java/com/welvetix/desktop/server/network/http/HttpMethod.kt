package com.welvetix.desktop.server.network.http

/**
 * HTTP method
 */
enum class HttpMethod {
    
    /**
     * GET method
     */
    GET,
    
    /**
     * POST method
     */
    POST
    
}
