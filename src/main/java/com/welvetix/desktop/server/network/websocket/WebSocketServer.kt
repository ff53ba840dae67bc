/*
 * Serves WebSocket sessions at the root path over embedded Netty and relays their open,
 * text-message and close events to the listener. The latest session is kept in clientConnection,
 * which sendFrameTxt and clientAddress read; a closing session clears it only while it is still
 * the one kept.
 */
package com.welvetix.desktop.server.network.websocket

import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.util.concurrent.atomic.AtomicReference

class WebSocketServer(
    private val port: UShort,
    private val daemon: Int = 0,
    private val timeout: UInt
): WebSocketServerInterface {

    private lateinit var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>
    /**
     * Null while no session is open.
     */
    private val clientConnection = AtomicReference<DefaultWebSocketServerSession?>(null)
    override var listener: WebSocketCallback? = null

    override suspend fun run() {
        server = embeddedServer(Netty, port = port.toInt()) {
            install(WebSockets) { timeoutMillis = timeout.toLong() }
            routing {
                webSocket("/") {
                    // Stored so sendFrameTxt can write to this session from outside the handler.
                    clientConnection.set(this)
                    try {
                        listener?.onOpen(call.request.local.remoteHost)
                        for(frame in incoming) {
                            if(frame is Frame.Text) {
                                val data = frame.readBytes()
                                // Only text frames get here, so the type passed is always 0.
                                listener?.onMessage(call.request.local.remoteHost, data, data.size.toULong(), 0)
                            }
                        }
                    } catch(e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // Runs on normal close and on exception alike.
                        listener?.onClose(call.request.local.remoteHost)
                        clientConnection.compareAndSet(this, null)
                    }
                }
            }
        }
        // Passing true blocks this call until the server stops.
        server.start(true)
    }

    override val clientAddress: String
        get() = clientConnection.get()?.call?.request?.local?.remoteHost ?: ""

    override suspend fun sendFrameTxt(msg: String?): Int {
        // Sends nothing without a session; a null message is sent as empty text.
        clientConnection.get()?.send(Frame.Text(msg ?: ""))
        return 0
    }

}
