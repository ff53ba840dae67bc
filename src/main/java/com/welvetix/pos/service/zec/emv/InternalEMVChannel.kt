/*
 * Runs EMV commands one at a time over a websocket and turns each reply into a response command.
 * The socket opens in the background when the object is built, and `ask` waits for it before
 * sending. After sending, `ask` stores a pending record (a reply buffer, a timeout and an error
 * slot) and blocks on that timeout. The websocket listener fills that record and signals the
 * timeout when text, bytes, a failure or a close arrives. `close` and `disconnect` signal the
 * pending timeout so a waiting `ask` wakes up.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopEMVException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopNetworkException
import com.welvetix.pos.exception.ZoopSystemUnavailableException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.websocket.WebsocketClient
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CoTimeout
import com.welvetix.pos.type.TimeoutManager
import com.welvetix.pos.utils.isNetworkException
import com.welvetix.pos.utils.stream.PlatformByteArrayInputStream
import com.welvetix.pos.utils.stream.PlatformByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

internal class InternalEMVChannel(
    private val websocketClient: WebsocketClient,
    private val configurationService: ConfigurationService,
    private val platformService: PlatformService,
    private val connectionRequest: HttpRequest
) : EMVChannel() {

    private var pendingCommand: PendingEMVCommand? = null
    private val askSync = Semaphore(1)
    private var _isAlive: Boolean = false

    /**
     * Starts opening the connection at construction on the IO dispatcher; `ask` awaits this before
     * each command.
     */
    private val websocket: Deferred<Unit> = CoroutineScope(Dispatchers.IO).async {
        websocketClient.open(connectionRequest)
    }
    override var superChargeWasSent = false

    /**
     * Text and binary frames both go to the same handler, with bytes decoded as text; failures and
     * closes both become errors for the pending command.
     */
    private val webSocketListener = object : WebsocketClient.Listener() {
        override fun onOpen(websocket: WebsocketClient.Websocket) {
            super.onOpen(websocket)
        }

        override fun onMessage(websocket: WebsocketClient.Websocket, text: String) {
            super.onMessage(websocket, text)
            handleIncomingMessage(text)
        }

        override fun onMessage(websocket: WebsocketClient.Websocket, data: ByteArray) {
            super.onMessage(websocket, data)
            handleIncomingMessage(data.decodeToString())
        }

        override fun onFailure(websocket: WebsocketClient.Websocket, error: Throwable) {
            handleIncomingError(error)
            super.onFailure(websocket, error)
        }

        override fun onClosing(websocket: WebsocketClient.Websocket, code: Int, reason: String) {
            super.onClosing(websocket, code, reason)
        }

        override fun onClosed(websocket: WebsocketClient.Websocket, code: Int, reason: String) {
            super.onClosed(websocket, code, reason)
            // A close is reported to the waiting command as a ZoopEMVException carrying the close
            // code and reason.
            handleIncomingError(ZoopEMVException("error $code: $reason"))
        }
    }

    init {
        // Registered once here and removed again by `close` or `disconnect`.
        websocketClient.addListener(webSocketListener)
    }

    override val isOpen: Boolean
        get() = websocketClient.isOpen

    override val isAlive: Boolean
        get() = _isAlive

    override suspend fun ask(command: EMVCommand): EMVCommand = websocket.run {
        await()
        // Only one command may wait for a response at a time
        askSync.acquire()
        val response = StringBuilder()
        // Each command gets a fresh timeout, and the listener signals it to end the wait in
        // `waitForSignal`.
        val timeout = TimeoutManager(configurationService.timeout).createCoTimeout()
        pendingCommand = PendingEMVCommand(response, timeout)

        try {
            sendCommand(command)

            if (websocketClient.isHealthy) {
                _isAlive = true
            }
            if (!isOpen) {
                throw ZoopClosedConnectionException()
            }

            timeout.waitForSignal()

            // An error recorded by `handleIncomingError` during the wait is rethrown here instead
            // of parsing a reply.
            pendingCommand!!.exception?.let { throw it }
            // Once set, `superChargeWasSent` is never reset here.
            if (command::class in firstSuperchargeCommandSet)
                    superChargeWasSent = true
            // The reply text selects a response command from `table`, which then reads its fields
            // from the UTF-8 bytes of that same text; an unknown reply throws ZoopException
            // quoting the text.
            return table.lookup(response.toString())?.apply {
                copyFrom(PlatformByteArrayInputStream(response.toString().encodeToByteArray()))
            } ?: throw ZoopException("not found command for \"$response\"")
        } finally {
            // Releasing in `finally` keeps a failed command or send from blocking later calls to
            // `ask`.
            askSync.release()
        }
    }

    private fun sendCommand(command: EMVCommand) {

        // The buffer is sized from `commandLength` before the command writes itself into it.
        val stream = PlatformByteArrayOutputStream(command.commandLength)
        command.copyTo(stream)
        websocketClient.send(
            stream.toByteArray()
        )
    }

    override fun close() {
        // Wakes any `ask` still waiting, so it returns before the connection goes away.
        pendingCommand?.timeout?.sign()
        websocketClient.close()
        websocketClient.removeListener(webSocketListener)
    }

    override fun disconnect() {
        pendingCommand?.timeout?.sign()
        websocketClient.disconnect()
        websocketClient.removeListener(webSocketListener)
    }

    private fun handleIncomingMessage(message: CharSequence) {
        // Input that arrives while no command has been recorded is dropped; otherwise each chunk
        // is appended and wakes the waiter.
        pendingCommand?.let {
            it.response.append(message)
            it.timeout.sign()
        }
    }

    private fun handleIncomingError(exception: Throwable) {
        pendingCommand?.let {
            // Network errors become ZoopNetworkException when the platform reports connectivity
            // and ZoopSystemUnavailableException when it does not; any other error becomes
            // ZoopException.
            it.exception =
                if (exception.isNetworkException())
                    if (platformService.checkConnectivity())
                        ZoopNetworkException(Exception(exception))
                    else {
                        ZoopSystemUnavailableException(Exception(exception))
                    }
                else ZoopException(Exception(exception))
            it.timeout.sign()
        }
    }

    private data class PendingEMVCommand(
        var response: StringBuilder,
        val timeout: CoTimeout,
        var exception: Throwable? = null
    )
}
