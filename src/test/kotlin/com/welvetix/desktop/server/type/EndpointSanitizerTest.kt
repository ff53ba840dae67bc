/*
 * Checks that the HTTP and WebSocket sanitizers each either return an endpoint cut down to scheme,
 * host and port with Error.NONE, or name the reason they refuse it.
 */
package com.welvetix.desktop.server.type

import kotlin.test.Test
import kotlin.test.assertEquals

class EndpointSanitizerTest {

    @Test
    fun `endpoints given to initialize are reduced to protocol and host or refused`() {
        val http = HttpEndpointSanitizer()
        // A bare host and port gains the https scheme.
        assertEquals(EndpointSanitizer.Result("https://localhost:8443", EndpointSanitizer.Error.NONE), http.sanitize("localhost:8443"))
        // A trailing slash is dropped, not taken as a path.
        assertEquals("http://127.0.0.1:8080", http.sanitize("http://127.0.0.1:8080/").endpoint)
        assertEquals(EndpointSanitizer.Error.UNSUPPORTED_PROTOCOL, http.sanitize("ftp://host").error)
        assertEquals(EndpointSanitizer.Error.IS_RELATIVE, http.sanitize("https://host/path").error)
        assertEquals(EndpointSanitizer.Error.IS_BLANK, http.sanitize(" ").error)
        assertEquals(EndpointSanitizer.Error.NO_HOST, http.sanitize("https://").error)

        val ws = WebSocketEndpointSanitizer()
        assertEquals("wss://localhost:8443", ws.sanitize("localhost:8443").endpoint)
        // Unlike the HTTP sanitizer, which keeps an http endpoint, this one refuses plain ws with
        // UNSUPPORTED_PROTOCOL.
        assertEquals(EndpointSanitizer.Error.UNSUPPORTED_PROTOCOL, ws.sanitize("ws://localhost").error)
    }
}
