/*
 * Handles a client's initialize request by parsing and sanitizing the JSON body, restarting the
 * SDK with the supplied or stored credentials and endpoints, plugging in the desktop plugin, and
 * then saving the new settings. execute always runs reset, initialize and respond in that order,
 * so nothing left from an earlier run reaches the next response. initialize chains five Boolean
 * steps with && and stops at the first one that returns false. A failing step writes
 * responseMessage, which respond sends back in a failure body. The steps share state through
 * instance fields that loadParameters fills, so every later step depends on it having run first.
 */
package com.welvetix.desktop.server.request

import com.welvetix.desktop.server.Configuration
import com.welvetix.desktop.server.ServerControl
import com.welvetix.desktop.server.type.InitializeRequestSanitizer
import com.welvetix.pos.InitResult
import com.welvetix.pos.Zoop
import com.welvetix.pos.desktop.DesktopPlugin

class InitializationRequest(message: String): BaseRequest(message) {

    private companion object {
        /**
         * Maps each known sanitizer error to a Portuguese message for the client; any other error
         * value gets the generic inconsistency text.
         */
        fun messageFor(error: InitializeRequestSanitizer.Error) = when (error) {
            InitializeRequestSanitizer.Error.NO_MARKETPLACE_ID -> "O marketplace ID deve ser fornecido."
            InitializeRequestSanitizer.Error.NO_SELLER_ID -> "O seller ID deve ser fornecido."
            InitializeRequestSanitizer.Error.NO_ACCESS_KEY -> "A access key deve ser fornecida."
            InitializeRequestSanitizer.Error.INVALID_WEBSOCKET_ENDPOINT -> "O endpoint do WebSocket é inválido ou malformado."
            InitializeRequestSanitizer.Error.INVALID_LAMBDA_ENDPOINT -> "O endpoint do lambda é inválido ou malformado."
            InitializeRequestSanitizer.Error.INVALID_ASYNC_CONFIRM_ENDPOINT -> "O endpoint de confirmação/reversão assíncrona é inválido ou malformado."
            else -> "Os dados da requisição são inconsistentes. Confira a documentação."
        }
    }

    override val requestType: RequestType get() = RequestType.INITIALIZE

    /**
     * An empty string means the credential was not supplied, which is what the hasAllCredentials
     * check relies on.
     */
    private var requesterMarketplaceId = ""
    private var requesterSellerId = ""
    private var requesterAccessKey = ""

    /**
     * Both the credentials block in the SDK init and the server credential update read this flag.
     */
    private var hasAllCredentials = false
    /**
     * Stays null unless the request names a device port, and is passed to DesktopPlugin as-is.
     */
    private var customDevicePort: String? = null
    /**
     * Set only when the request carries an endpoints object; updateServerConfigs writes endpoints
     * back to Configuration only when it is true.
     */
    private var saveNewEndpoints = false
    private var customWebSocketEndpoint = ""
    private var customLambdaEndpoint = ""
    private var customAsyncConfirmEndpoint = ""

    /**
     * respond reads succeeded and responseMessage to choose between a success body and a failure
     * body.
     */
    private var succeeded = false
    private var responseMessage: String? = null

    override fun execute(sendData: (String) -> Unit) {
        // Clears everything that an earlier execute on this instance may have left behind.
        reset()
        initialize()
        respond(sendData)
    }

    /**
     * Only logs, so an initialization already in progress runs to completion.
     */
    override fun cancel() {
        println("Attempted to abort an ${requestType.keyword} request, but it cannot be canceled.")
    }

    private fun reset() {
        requesterMarketplaceId = ""
        requesterSellerId = ""
        requesterAccessKey = ""
        customWebSocketEndpoint = ""
        customLambdaEndpoint = ""
        customAsyncConfirmEndpoint = ""
        hasAllCredentials = false
        saveNewEndpoints = false
        succeeded = false
        customDevicePort = null
        responseMessage = null
    }

    private fun initialize() {
        // Because && short-circuits, a parse or validation failure means Zoop.shutdown is never
        // called and the running plugin stays up.
        val success = loadParameters() &&
                shutDownPlugin() &&
                initializeZoopPlugin() &&
                initializeDesktopPlugin() &&
                updateServerConfigs()

        // When success is false, the failing step has already set responseMessage.
        if (success) {
            succeeded = true
            responseMessage = "Inicialização realizada com sucesso."
            println("Successfully initialized the PIN pad server.")
        }
    }

    private fun loadParameters(): Boolean {
        val requestData: InitializeRequestData

        try { requestData = RequestBody(message).to() }
        catch (ex: Exception) {
            println("Failed to parse the ${requestType.keyword} request. Reason: ${ex.message}")
            // The exception text goes to the client as-is, and the generic text is used only when
            // the message is null.
            responseMessage = ex.message ?: "Não foi possível inicializar por uma inconsistência no formato da requisição."
            return false
        }

        val requestSanitizationResult = InitializeRequestSanitizer().sanitize(requestData)

        if (requestSanitizationResult.failed) {
            println("The data provided for the ${requestType.keyword} request is either invalid or inconsistent. Issue: ${requestSanitizationResult.error.name}")
            responseMessage = messageFor(requestSanitizationResult.error)
            return false
        }

        val sanitizedRequest = requestSanitizationResult.request

        // Fields absent from the request leave the empty defaults set by reset in place.
        sanitizedRequest.marketplace?.apply { requesterMarketplaceId = this }
        sanitizedRequest.seller?.apply { requesterSellerId = this }
        sanitizedRequest.accessKey?.apply { requesterAccessKey = this }
        // Partial credentials count as none: with a marketplace and seller but no access key, no
        // credentials block is sent and the server credentials are cleared.
        hasAllCredentials = requesterMarketplaceId.isNotEmpty() &&
                requesterSellerId.isNotEmpty() &&
                requesterAccessKey.isNotEmpty()

        customDevicePort = sanitizedRequest.devicePort

        // Endpoints sent in the request replace the configured ones; otherwise the stored configuration is used.
        sanitizedRequest.endpoints?.also { endpoints ->
            saveNewEndpoints = true
            // An endpoint missing from a supplied object stays an empty string, and because
            // saveNewEndpoints is true, that empty string overwrites the stored value.
            endpoints.host?.apply { customWebSocketEndpoint = this }
            endpoints.lambda?.apply { customLambdaEndpoint = this }
            endpoints.asyncConfirm?.apply { customAsyncConfirmEndpoint = this }
        } ?: run {
            Configuration.webSocketEndpointHost?.apply { customWebSocketEndpoint = this }
            Configuration.lambdaEndpoint?.apply { customLambdaEndpoint = this }
            Configuration.asyncConfirmationEndpoint?.apply { customAsyncConfirmEndpoint = this }
        }

        return true
    }

    private fun shutDownPlugin(): Boolean {
        println("Shutting down any existing instances of the desktop plugin.")

        // The SDK is shut down before it is initialized again, so each request starts from a fresh
        // instance.
        try { Zoop.shutdown() }
        catch (ex: Exception) {
            println("Failed to shutdown any previously existing plugin instances. Reason: ${ex.message}")
            responseMessage = ex.message ?: "Falha ao finalizar a instância existente."
            return false
        }

        println("Successfully shut down existing instances of the desktop plugin.")
        return true
    }

    private fun initializeZoopPlugin(): Boolean {
        println("Initializing the Zoop plugin.")

        val initSucceeded: Boolean

        try {
            // Any result other than InitResult.SUCCESS, without an exception, is reported through
            // the generic failure message below.
            initSucceeded = Zoop.initialize(initialContext) {
                if (hasAllCredentials)
                    it.credentials {
                        marketplace = requesterMarketplaceId
                        seller = requesterSellerId
                        accessKey = requesterAccessKey
                    }

                it.endpoints {
                    hostEndpoint = customWebSocketEndpoint
                    lambdaEndpoint = customLambdaEndpoint
                    asyncConfirmEndpoint = customAsyncConfirmEndpoint
                }
            } == InitResult.SUCCESS
        }
        catch (ex: Exception) {
            println("Failed to initialize the Zoop plugin. Reason: ${ex.message}")
            responseMessage = ex.message ?: "Falha durante a inicialização."
            return false
        }

        if (!initSucceeded) {
            println("The initialization of the Zoop plugin was unsuccessful.")
            responseMessage = "A inicialização foi malsucedida."
            return false
        }

        // Environment and log level are applied only after a successful init.
        Zoop.setEnvironment(ServerControl.environment)
        Zoop.setLogLevel(ServerControl.logLevel)

        println("Successfully initialized the Zoop plugin.")
        return true
    }

    private fun initializeDesktopPlugin(): Boolean {
        println("Initializing the desktop plugin.")

        // Zoop.constructorParameters() is read here, after initializeZoopPlugin, so this step
        // relies on the SDK already being initialized.
        try { Zoop.plug(DesktopPlugin(Zoop.constructorParameters(), customDevicePort)) }
        catch (ex: Exception) {
            println("Failed to initialize the desktop plugin. Reason: ${ex.message}")
            responseMessage = ex.message ?: "Falha ao inicializar o plugin."
            return false
        }

        println("Successfully initialized the desktop plugin.")
        return true
    }

    private fun updateServerConfigs(): Boolean {
        // Cleared first, so a request without all three credentials leaves the server holding
        // none.
        ServerControl.Credentials.reset()

        if (hasAllCredentials) {
            ServerControl.Credentials.marketplace = requesterMarketplaceId
            ServerControl.Credentials.seller = requesterSellerId
            ServerControl.Credentials.accessKey = requesterAccessKey

            // Of the three credentials, only the access key is stored in the database.
            ServerControl.db.setLatestAccessKey(requesterAccessKey)
        }

        // Endpoints that came from Configuration are not written back, because saveNewEndpoints is
        // false in that case.
        if (saveNewEndpoints) {
            Configuration.webSocketEndpointHost = customWebSocketEndpoint
            Configuration.lambdaEndpoint = customLambdaEndpoint
            Configuration.asyncConfirmationEndpoint = customAsyncConfirmEndpoint
        }

        return true
    }

    /**
     * A null responseMessage becomes an empty string in either response type.
     */
    private fun respond(
        sendData: (String) -> Unit
    ) = sendData(
        ResponseBodySerializer.bodyAsJSON(
            if (succeeded) DefaultResponse(
                requestType.keyword, "success", responseMessage ?: ""
            )
            else FailureResponse(
                requestType.keyword, "failed", responseMessage ?: ""
            )
        )
    )

}
