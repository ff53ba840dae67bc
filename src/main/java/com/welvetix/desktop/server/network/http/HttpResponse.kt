package com.welvetix.desktop.server.network.http

/**
 * Data class representing a HTTP Response
 */
data class HttpResponse(
    
    /**
     * Status
     */
    val status: Int,
    
    /**
     * Content
     */
    val content: String? = null
    
) {
    
    /**
     * true if the request has been successfully processed (2XX status); false otherwise
     */
    val succeeded: Boolean
        get() = status in 200..299
    
}
