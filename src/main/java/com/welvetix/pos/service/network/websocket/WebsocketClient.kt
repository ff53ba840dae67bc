/*
 * Declares the WebSocket client contract: callers open it with an HttpRequest, register Listener
 * objects to receive frames and lifecycle events, and send text or binary frames either through
 * the client or through the per-event Websocket handle.
 */
package com.welvetix.pos.service.network.websocket

import com.welvetix.pos.service.network.HttpRequest

/**
 * Client-side WebSocket. Incoming frames and state changes are delivered
 * through [Listener].
 */
interface WebsocketClient {

    val isOpen: Boolean
    val isHealthy: Boolean

    /** Opens the socket. Suspends until it opens, closes or fails, or the timeout elapses. */
    suspend fun open(request: HttpRequest)

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun close()

    /**
     * Drops the transport without a websocket close handshake.
     */
    fun disconnect()

    // Outbound; throws when the connection is not open
    fun send(text: String)

    fun send(data: ByteArray)

    /**
     * Every callback has an empty default body, so a subclass overrides only the events it needs.
     */
    abstract class Listener {
        open fun onOpen(websocket: Websocket) {}
        open fun onMessage(websocket: Websocket, text: String) {}
        open fun onMessage(websocket: Websocket, data: ByteArray) {}
        open fun onClosing(websocket: Websocket, code: Int, reason: String) {}
        open fun onClosed(websocket: Websocket, code: Int, reason: String) {}
        open fun onFailure(websocket: Websocket, error: Throwable) {}
    }

    /**
     * Handle to the native socket, passed to the [Listener] callbacks.
     */
    interface Websocket {

        /**
         * Reports whether the frame was accepted as a Boolean instead of throwing like the
         * client's send.
         */
        fun send(data: ByteArray): Boolean

        fun send(text: String): Boolean

        /**
         * @return whether the close request was enqueued
         */
        fun close(code: Int, reason: String?): Boolean
    }
}
