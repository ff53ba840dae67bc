/*
 * Adapts an OkHttp WebSocket to the WebsocketClient interface. open builds a client and request,
 * starts the socket with one shared OkHttp listener, then suspends on a CoTimeout. That listener
 * updates the _isOpen and _isHealthy flags and forwards each event to every still-reachable
 * registered listener, wrapping the socket in an InternalWebsocket handle. The open, closed and
 * failure events also sign the timeout so open can return. Outbound send calls go through
 * ensureConnection, so open must have completed first.
 */
package com.welvetix.pos.service.network.websocket

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.type.CoTimeout
import com.welvetix.pos.type.TimeoutManager
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

internal class InternalWebsocketClient(private val configurationService: ConfigurationService) : WebsocketClient {

    /**
     * Listeners are held weakly, so a listener nothing else references can be collected and then
     * silently skipped; cleared references are never pruned from the list.
     */
    private val listeners: MutableList<WeakReference<WebsocketClient.Listener>> = CopyOnWriteArrayList()

    private var openTimeout: CoTimeout? = null

    private var nativeHttpClient: OkHttpClient? = null
    private var nativeHttpRequest: Request? = null
    private var nativeWebsocketClient: WebSocket? = null

    @Volatile
    private var _isOpen = false
    override val isOpen: Boolean
        get() = _isOpen

    @Volatile
    private var _isHealthy = true
    override val isHealthy: Boolean
        get() = _isHealthy

    private val nativeListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            // Listeners run before _isOpen becomes true, so inside onOpen the client's own send
            // still throws; the passed handle sends without that check.
            listeners.forEach { listener ->
                listener.get()?.onOpen(InternalWebsocket(webSocket))
            }
            _isOpen = true
            openTimeout?.sign()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            listeners.forEach { listener ->
                listener.get()?.onMessage(InternalWebsocket(webSocket), text)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // The array is converted once and the same instance goes to every listener, so a
            // listener that mutates it changes what later listeners see.
            val byteArray = bytes.toByteArray()
            super.onMessage(webSocket, bytes)
            listeners.forEach { listener ->
                listener.get()?.onMessage(InternalWebsocket(webSocket), byteArray)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)
            // onClosing only marks the connection unhealthy; isOpen stays true until onClosed or
            // onFailure.
            _isHealthy = false
            listeners.forEach { listener ->
                listener.get()?.onClosing(InternalWebsocket(webSocket), code, reason)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            _isOpen = false
            _isHealthy = false
            listeners.forEach { listener ->
                listener.get()?.onClosed(InternalWebsocket(webSocket), code, reason)
            }
            openTimeout?.sign()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)
            _isOpen = false
            _isHealthy = false
            listeners.forEach { listener ->
                listener.get()?.onFailure(InternalWebsocket(webSocket), t)
            }
            openTimeout?.sign()
        }
    }

    override fun addListener(listener: WebsocketClient.Listener) {
        listeners.add(WeakReference(listener))
    }

    override fun removeListener(listener: WebsocketClient.Listener) {
        // Matches by equality and removes only the first matching entry, so a listener added twice
        // needs two calls.
        listeners.firstOrNull { it.get() == listener }
            ?.let(listeners::remove)
    }

    override suspend fun open(request: HttpRequest) {
        // The single configured timeout, in milliseconds, bounds connect, read and write here and
        // also the wait for open below.
        val nativeClient = OkHttpClient.Builder()
            .readTimeout(configurationService.timeout, java.util.concurrent.TimeUnit.MILLISECONDS)
            .writeTimeout(configurationService.timeout, java.util.concurrent.TimeUnit.MILLISECONDS)
            .connectTimeout(configurationService.timeout, java.util.concurrent.TimeUnit.MILLISECONDS)
            .build()
        val nativeRequest = Request.Builder()
            .url(request.baseUrl)
            .build()
        nativeHttpClient = nativeClient
        nativeHttpRequest = nativeRequest

        // Made before the socket, so a callback that comes at once signs this open's timeout.
        openTimeout = TimeoutManager(configurationService.timeout).createCoTimeout()

        // Each call replaces the previous client, request and socket without closing the old
        // socket.
        nativeWebsocketClient = nativeClient.newWebSocket(nativeRequest, nativeListener)

        // newWebSocket connects asynchronously; waitForSignal suspends until a callback signs this
        // timeout or it elapses.
        openTimeout?.waitForSignal()
    }

    override fun close() {
        _isHealthy = false
        _isOpen = false
        // cancel drops the socket at once instead of sending a close frame; throws ZoopException
        // if open was never called.
        safeWebsocketNativeClient.cancel()
    }

    /**
     * Drops the socket without a websocket close handshake. Does not change
     * _isOpen/_isHealthy here.
     */
    override fun disconnect() {
        safeWebsocketNativeClient.cancel()
    }

    override fun send(text: String) = ensureConnection {
        safeWebsocketNativeClient.send(text)
    }

    override fun send(data: ByteArray) = ensureConnection {
        safeWebsocketNativeClient.send(data.toByteString())
    }

    private val safeHttpNativeClient: OkHttpClient
        get() = nativeHttpClient ?: throw ZoopException("trying access native http client when not initialized yet")

    /**
     * Throws when open has not run yet, so close, disconnect and send all fail before the first
     * open.
     */
    private val safeWebsocketNativeClient: WebSocket
        get() = nativeWebsocketClient ?: throw ZoopException("Trying to access native websocket client when it is not initialized yet.")

    // Throws when the current connection is not open
    private inline fun ensureConnection(statement: () -> Unit) {
        // For example, after onClosed sets _isOpen to false, send throws
        // ZoopClosedConnectionException rather than queueing the frame.
        if (!isOpen) {
            throw ZoopClosedConnectionException()
        }
        statement()
    }

    private inner class InternalWebsocket(
        private var wrapped: WebSocket? = null,
    ) : WebsocketClient.Websocket {

        fun wrap(nativeWebSocket: WebSocket) {
            wrapped = nativeWebSocket
        }

        fun unwrap(): WebSocket {
            return wrapped!!.also {
                wrapped = null
            }
        }

        /**
         * Comparing with true turns a null wrapped socket into false.
         */
        override fun send(data: ByteArray) = wrapped?.run {
            send(data.toByteString())
        } == true

        override fun send(text: String) = wrapped?.run {
            send(text)
        } == true

        override fun close(code: Int, reason: String?): Boolean = wrapped?.close(code, reason) == true
    }

}
