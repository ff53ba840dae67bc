package com.welvetix.desktop.server.type

/**
 * Sanitizes HTTP server endpoints.
 */
class HttpEndpointSanitizer : EndpointSanitizer(setOf("http", "https"), "https")
