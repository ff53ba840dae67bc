/*
 * Specialises EndpointSanitizer with "wss" as both constructor arguments.
 */
package com.welvetix.desktop.server.type

class WebSocketEndpointSanitizer : EndpointSanitizer(setOf("wss"), "wss")
