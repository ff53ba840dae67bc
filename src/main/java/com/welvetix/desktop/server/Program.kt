/*
 * Runs a WebSocket server that takes JSON requests from a client and carries out one pending
 * request handler at a time on a separate loop. Each incoming frame is decoded, parsed for its
 * type keyword and routed: initialization and activity requests become the pending activity, void
 * selection and abort act on the activity already set, and unrecognized keywords get a suggestion.
 * The socket side stores the activity in a volatile field and then releases a semaphore permit.
 * The activity loop acquires that permit, runs the handler with sendMessage as its reply channel
 * and clears the field afterwards. Errors are reported to the client as serialized failure
 * responses.
 */
package com.welvetix.desktop.server

import com.welvetix.desktop.server.network.websocket.WebSocketCallback
import com.welvetix.desktop.server.network.websocket.WebSocketServer
import com.welvetix.desktop.server.network.websocket.WebSocketServerInterface
import com.welvetix.desktop.server.request.BaseRequest
import com.welvetix.desktop.server.request.DefaultRequestData
import com.welvetix.desktop.server.request.FailureResponse
import com.welvetix.desktop.server.request.RequestBody
import com.welvetix.desktop.server.request.RequestHandlerFactory
import com.welvetix.desktop.server.request.RequestType
import com.welvetix.desktop.server.request.ResponseBodySerializer
import com.welvetix.desktop.server.request.VoidRequest
import com.welvetix.pos.Zoop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

internal class Program {
    companion object {
        private const val SIMULTANEOUS_ACTIVITIES_COUNT = 1
        private const val WEBSOCKET_TIMEOUT_IN_MS = 1000
    }

    private var _clientSocket: WebSocketServerInterface? = null
    /**
     * The getter builds a WebSocketServer on first access from ServerControl.Websocket.port and a
     * 1000 ms timeout, then reuses it. Assigning a value before execute replaces that default
     * server.
     */
    var clientSocket: WebSocketServerInterface
        get() {
            return _clientSocket ?: run {
                _clientSocket = WebSocketServer(ServerControl.Websocket.port, timeout = WEBSOCKET_TIMEOUT_IN_MS.toUInt())

                _clientSocket!!
            }
        }
        set(value) {
            _clientSocket = value
        }

    private val clientSocketListener : WebSocketCallback by lazy { ClientSocketListener() }

    // Starts with every permit taken, so activities only run once a request releases one.
    private val activitySignaler = Semaphore(SIMULTANEOUS_ACTIVITIES_COUNT, SIMULTANEOUS_ACTIVITIES_COUNT)
    @Volatile
    private var currentActivity: BaseRequest? = null

    /**
     * The socket loop runs as a child coroutine while the activity loop runs here. Because
     * runActivities never returns normally, coroutineScope keeps this call suspended for as long
     * as the program serves.
     */
    public suspend fun execute() = coroutineScope {
        launch { runWebSocket() }
        runActivities()
    }

    /**
     * The listener is attached before run is called, and the call is moved onto the IO dispatcher
     * so it does not occupy the caller's thread.
     */
    internal suspend fun runWebSocket(): Unit = withContext(Dispatchers.IO) {
        clientSocket.listener = clientSocketListener
        clientSocket.run()
    }

    private suspend fun runActivities(): Unit {
        while (true) {
            // The semaphore starts with no free permits, so every iteration, including the first,
            // waits until pushActivityHandler releases one.
            activitySignaler.acquire()
            executeCurrentActivity()
        }
    }

    /**
     * The handler replies through sendMessage. A thrown exception becomes a failure response, with
     * Portuguese fallback text when the exception has no message. The finally block clears
     * currentActivity so the next request is accepted even after a failure.
     */
    private fun executeCurrentActivity() {
        currentActivity?.apply {
            try {
                execute(::sendMessage)
            } catch (ex: Exception) {
                println("Failed to execute a request. Request type: ${this.requestType}, Reason: ${ex.message}")
                sendFailure(this.requestType, ex.message ?: "Falha ao executar uma requisição do tipo ${this.requestType.keyword}.")
            } finally {
                currentActivity = null
            }
        } ?: println("Attempted to execute a request, but there was none ready.")
    }

    /**
     * Only INITIALIZE skips the Zoop initialization check. Any type not listed here is answered as
     * unsupported.
     */
    private fun handleRequest(message: String, requestType: RequestType) {
        when (requestType) {
            RequestType.INITIALIZE -> handleInitializationRequest(message)
            RequestType.ACTIVATION,
            RequestType.TABLE_LOAD,
            RequestType.PAYMENT,
            RequestType.PIX,
            RequestType.VOID,
            RequestType.SYSTEM_RESTORE,
            RequestType.PINPAD,
            RequestType.ZOOP_KEY,
            RequestType.WEBHOOK -> handleActivityRequest(requestType, message)
            RequestType.VOID_SELECT -> selectTransactionToVoid(message)
            RequestType.ABORT -> cancelCurrentActivity()
            else -> sendFailure(requestType, "O servidor de PIN pad não oferece suporte a essa requisição.")
        }
    }

    private fun handleInitializationRequest(message: String) {
        // Immediately push activity handler.
        // Should not throw any exceptions related to Zoop not being initialized.
        pushActivityHandler(RequestType.INITIALIZE, message)
    }

    /**
     * Every activity other than initialization is refused with a failure until Zoop reports that
     * it is initialized.
     */
    private fun handleActivityRequest(requestType: RequestType, message: String) {
        if (!Zoop.isInitialized()) {
            println("Tried to handle an activity request while uninitialized. Request type: $requestType")
            sendFailure(requestType, "Inicialize o servidor de PIN pad antes de requisitar uma atividade.")
            return
        }

        // Push activity handler
        pushActivityHandler(requestType, message)
    }

    /**
     * While an activity is set, any new request is answered with BUSY_SERVER. The field is
     * assigned before the permit is released, so the loop always finds it. If the factory returns
     * null, the !! throws, the error is reported like any construction failure, and no permit is
     * released.
     */
    private fun pushActivityHandler(requestType: RequestType, message: String) {
        if (currentActivity != null) {
            println("There is a request running already.")
            sendFailure(RequestType.BUSY_SERVER, "Outra requisição já está sendo processada.")
            return
        }

        try {
            currentActivity = RequestHandlerFactory.make(requestType, message)!!
            activitySignaler.release()
        } catch (ex: Exception) {
            println("Failed to execute a request. Request type: $requestType, Reason: ${ex.message}")
            sendFailure(requestType, ex.message ?: "Falha ao executar uma requisição do tipo ${requestType.keyword}.")
        }
    }

    /**
     * Only acts when the current activity is a VoidRequest. Otherwise, and when select throws, the
     * event is logged and no reply is sent.
     */
    private fun selectTransactionToVoid(message: String) {
        try {
            (currentActivity as? VoidRequest)?.apply {
                select(message)
            } ?: println("There is no void request currently running.")
        } catch (ex: Exception) {
            println("Failed to select the transaction to void. Reason: ${ex.message}")
        }
    }

    /**
     * Does not clear currentActivity itself. That happens only in the finally block of
     * executeCurrentActivity. Errors from cancel are logged without a reply.
     */
    private fun cancelCurrentActivity() {
        try {
            currentActivity?.apply {
                cancel()
            } ?: println("There is no request currently running.")
        } catch (ex: Exception) {
            println("Failed to cancel the current request. Reason: ${ex.message}")
        }
    }

    /**
     * The score is the Jaccard distance between character sets, so order and repeats are ignored.
     * For example, "pay" against a keyword spelled "payment" shares 3 of 7 distinct letters, which
     * gives 1 - 3/7 ≈ 0.57. The suggestion prints the enum's string form, and the fallback text is
     * used only when no command type exists.
     */
    private fun handleUnknownRequestType(clientType: String) {
        // Compute the distance of every accepted command type.
        // Send a recommendation with the one with the smallest distance.
        val clientSet = clientType.lowercase().toSet()
        val commandTypes = RequestType.entries.filter { it.command }
        commandTypes.minByOrNull { type ->
            val acceptedSet = type.keyword.lowercase().toSet()

            val intersection = acceptedSet.intersect(clientSet)
            val union = acceptedSet.union(clientSet)
            1.0 - (intersection.count() / union.count().toDouble())
        }?.apply {
            sendFailure(RequestType.UNKNOWN, "Você quis dizer $this?")
        } ?: sendFailure(RequestType.UNKNOWN, "Tipo de requisição não reconhecido $clientType")
    }

    private fun sendFailure(type: RequestType, message: String) {
        sendMessage(ResponseBodySerializer.bodyAsJSON(FailureResponse(type.keyword, "failed", message)))
    }

    /**
     * runBlocking holds the calling thread until the frame is handed to the socket. This applies
     * to both listener callbacks and the activity loop.
     */
    internal fun sendMessage(msg: String) {
        runBlocking {
            clientSocket.sendFrameTxt(msg)
        }
    }

    inner class ClientSocketListener : WebSocketCallback {
        override fun onOpen(clientAddress: String) {
            println("Connection to client opened. Address: $clientAddress")
        }

        override fun onClose(clientAddress: String) {
            println("Connection to client closed. Address: $clientAddress")
        }

        /**
         * The size and type arguments are only logged. The raw message text, not the parsed data,
         * is passed on to the handlers.
         */
        override fun onMessage(clientAddress: String, msg: ByteArray, size: ULong, type: Int) {
            // Decode message as lossy UTF-8.
            val message = msg.decodeToString()

            println("Received a message from client at $clientAddress. Type: $type, Size: $size, Message: \"$message\"")

            // Discover the request data
            val data = try {
                RequestBody(message).to(DefaultRequestData::class) as DefaultRequestData
            } catch (e: Exception) {
                // Any parse or conversion error ends handling of this frame after a single
                // INVALID_REQUEST reply.
                sendFailure(RequestType.INVALID_REQUEST, "Requisição inválida")
                return
            }

            // Discover the request type.
            val type = RequestType.fromKeyword(data.type)
            // fromKeyword returns null for a keyword that matches no RequestType, which triggers
            // the similarity suggestion instead of routing.
            if (type == null) {
                handleUnknownRequestType(data.type)
                return
            }

            handleRequest(message, type)
        }
    }
}
