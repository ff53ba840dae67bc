/*
 * Starts a WebSocketServer on a free port, connects two clients with the JDK HttpClient, closes
 * the first, and then checks that a reply sent through sendFrameTxt reaches the second. The
 * callback records open and close events in a queue. The test reads that queue in order, so each
 * step waits until the server has seen the one before it.
 */
package com.welvetix.desktop.server.network.websocket

import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals

class WebSocketServerTest {

    @Test
    fun `when an earlier client closes, replies still reach the later one`() {
        // Binding port 0 lets the OS pick a free port, and closing the socket frees it for the
        // server to bind.
        val port = ServerSocket(0).use { it.localPort }
        val server = WebSocketServer(port.toUShort(), timeout = 1000u)
        val events = LinkedBlockingQueue<String>()
        server.listener = object : WebSocketCallback {
            override fun onOpen(clientAddress: String) { events.add("open") }
            override fun onClose(clientAddress: String) { events.add("close") }
            override fun onMessage(clientAddress: String, msg: ByteArray, size: ULong, type: Int) {}
        }
        // The daemon thread keeps the server loop from holding the JVM open when the test ends.
        thread(isDaemon = true) { runBlocking { server.run() } }

        // The listeners of both clients add to this one queue.
        val received = LinkedBlockingQueue<String>()
        fun connect(): WebSocket {
            val listener = object : WebSocket.Listener {
                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    received.add(data.toString())
                    // The default onText requests the next message, so later frames keep arriving.
                    return super.onText(webSocket, data, last)
                }
            }
            // Tries up to 50 times, 200 ms apart, because the server thread may not be listening
            // yet. The return inside runCatching leaves connect on the first success.
            repeat(50) {
                runCatching {
                    return HttpClient.newHttpClient().newWebSocketBuilder()
                        .buildAsync(URI("ws://127.0.0.1:$port/"), listener).get(5, TimeUnit.SECONDS)
                }
                Thread.sleep(200)
            }
            error("server did not accept")
        }

        val first = connect()
        assertEquals("open", events.poll(5, TimeUnit.SECONDS))
        connect()
        assertEquals("open", events.poll(5, TimeUnit.SECONDS))
        // Waits until the close frame is sent; the next event must then be close.
        first.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS)
        assertEquals("close", events.poll(5, TimeUnit.SECONDS))

        // sendFrameTxt takes no client address, and the reply must arrive at the client that is
        // still open.
        runBlocking { server.sendFrameTxt("reply") }
        assertEquals("reply", received.poll(5, TimeUnit.SECONDS))
    }
}
