/*
 * Implements ZECService over HTTP and websocket for the SDK. Each HTTP method builds a request
 * through networkService's builder, with a base URL read from the configuration service at call
 * time, and sends it with the shared httpClient. On success it decodes the body into that method's
 * result type. On any other response it logs the request and response through the optional
 * logService and returns null or false; getTheme and the two payment calls throw ZoopException
 * instead, and the bank listing returns an empty list. Covered here: tap-on-phone terminal
 * creation and transaction confirmation (Symbiotic and MyPinPad), the smart POS activation token,
 * its status and theme, PaymentIO banks, consent and payment, API settings through the authorizer
 * proxy, asynchronous confirm and revert of an SCR on the async confirm endpoint, SMS and events.
 * The channel methods open websocket EMV channels on the configured websocket URL, and the gateway
 * methods construct gateways and assign the configuration, log and transaction services to them.
 * The nested classes are the kotlinx-serializable request bodies. No state is kept between calls
 * beyond the injected services and the client.
 */
package com.welvetix.pos.service.zec

import com.welvetix.pos.collection.SmsParameters
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.extension.format
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.HttpResponse
import com.welvetix.pos.service.network.NetworkService
import com.welvetix.pos.service.network.http.HttpClient
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.emv.EMVChannel
import com.welvetix.pos.service.zec.emv.EMVSmartTerminalGateway
import com.welvetix.pos.service.zec.emv.EMVTerminalGateway
import com.welvetix.pos.service.zec.emv.InternalEMVChannel
import com.welvetix.pos.service.zec.emv.InternalEMVTerminalGateway
import com.welvetix.pos.service.zec.emv.InternalSmartEMVTerminalGateway
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.type.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The configuration service supplies the base URLs and the session, the network service supplies
 * request builders and the HTTP and websocket clients, and the platform, log and transaction
 * services are handed on to the channels and gateways built here.
 */
internal class InternalZECService(
    private val configurationService: ConfigurationService,
    private val networkService: NetworkService,
    private val platformService: PlatformService,
    private val logService: LogService? = null,
    private val transactionService: TransactionService,
) : ZECService {

    /**
     * The client is created once, when the service is constructed, and every call on this instance
     * reuses it.
     */
    private val httpClient = networkService.makeHttpClient()
    private val json = Json { }

    override suspend fun createSymbioticActivationToken(
        marketplaceId: String,
        sellerId: String,
        terminal: String,
    ): CreateSymbioticActivationTokenResult? {
        // Built on getZoopApi, while the other two methods use getZoopNewApi. No Authorization
        // header is attached to this request.
        val request = networkService
            .makeRequestBuilder()
            .baseUrl(configurationService.zoopApi)
            .path(ZECServiceConstants.TapOnPhone.Symbiotic.CREATE_TERMINAL_PATH)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                TerminalRequestBody(marketplaceId = marketplaceId, sellerId = sellerId, terminalId = terminal)
            )
            .build()

        val response = httpClient.ask(request)

        // A failed response is never decoded. Callers get null, so they cannot tell which status
        // caused the failure.
        return if (response.isSuccess) {
            response.to<CreateSymbioticActivationTokenResult>()
        } else {
            logUnsuccessfulHttpRequest(
                request = request,
                response = response,
            )
            null
        }
    }

    override suspend fun createMyPinPadTerminal(
        marketplaceId: String,
        sellerId: String,
        terminal: String,
    ): CreateMyPinPadTerminalResult? {
        val request = networkService
            .makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path(ZECServiceConstants.TapOnPhone.MyPinpad.CREATE_TERMINAL_PATH)
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                TerminalRequestBody(marketplaceId = marketplaceId, sellerId = sellerId, terminalId = terminal)
            )
            .build()

        val response = httpClient.ask(request)

        return if (response.isSuccess) {
            response.to<CreateMyPinPadTerminalResult>()
        } else {
            logUnsuccessfulHttpRequest(
                request = request,
                response = response,
            )
            null
        }
    }

    /**
     * The whole build, send and decode sequence runs on Dispatchers.IO. The two terminal methods
     * instead run on the caller's coroutine context.
     */
    override suspend fun createZoopActivationToken(serialNumber: String): CreateZoopActivationTokenResult? = withContext(Dispatchers.IO) {
        println()
        val request = networkService
            .makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("zec-login/generateToken")
            .method(HttpMethod.GET)
            .query("serialNumber", serialNumber)
            .build()

        val response = httpClient.ask(request)

        return@withContext if (response.isSuccess) {
            response.to<CreateZoopActivationTokenResult>()
        } else {

            logUnsuccessfulHttpRequest(
                request = request,
                response = response,
            )
            null
        }
    }

    /**
     * Both terminal-creation calls serialize this class as their JSON body, with the method's
     * terminal argument placed in terminalId.
     */
    @Serializable
    private data class TerminalRequestBody(
        val marketplaceId: String,
        val sellerId: String,
        val terminalId: String,
    )

    /**
     * The serial number and token go as query parameters, not as an Authorization header. A
     * non-success status gives null rather than an exception.
     */
    override suspend fun getZoopActivationTokenStatus(
        serialNumber: String,
        token: String
    ): GetZoopActivationTokenStatusResult? {
        val httpRequest = networkService
            .makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("zec-login/status")
            .method(HttpMethod.GET)
            .query("serialNumber", serialNumber)
            .query("token", token)
            .build()
        val httpResponse = httpClient.ask(httpRequest)
        return if (httpResponse.isSuccess) {
            httpResponse.to<GetZoopActivationTokenStatusResult>()
        } else {
            logUnsuccessfulHttpRequest(httpRequest, httpResponse)
            null
        }
    }

    /**
     * Here the token is sent as the Authorization header. All four file downloads must succeed, or
     * the method throws; it never returns a partial result.
     */
    override suspend fun getTheme(
        serialNumber: String,
        token: String,
        marketplace: String
    ): GetThemeResult {
        val httpRequestBuilder =
            networkService.makeRequestBuilder()
                .baseUrl(configurationService.zoopNewApi)
                .path(ZECServiceConstants.Smartpos.THEME_PATH)
                .method(HttpMethod.GET)
                .header("Authorization", token)
                .query("serialNumber", serialNumber)
                .query("marketplaceId", marketplace)

        // One request per theme file, all sharing the same base builder
        val httpRequestsByFileName =
            mapOf(
                "theme" to httpRequestBuilder.query("file", "theme.txt").build(),
                "settings" to httpRequestBuilder.query("file", "settings.json").build(),
                "logo-colored" to httpRequestBuilder.query("file", "logo-colored.png").build(),
                "logo-monochrome" to httpRequestBuilder.query("file", "logo-monochrome.png").build(),
            )

        // mapValues calls ask once per entry in the map's insertion order, so the four downloads
        // run one after another. A failed download does not stop the later ones.
        val httpResponsesByFileName =
            httpRequestsByFileName
                .mapValues { (_, httpRequest) -> httpClient.ask(httpRequest) }

        // Any entry left here means at least one download failed, which sends control to the throw
        // below.
        val httpUnsuccessfulResponsesByName =
            httpResponsesByFileName.filterValues { httpResponse -> !httpResponse.isSuccess }

        if (httpUnsuccessfulResponsesByName.isEmpty()) {
            // These lookups always find an entry, because the keys are the four literals of the
            // map built above.
            val theme = httpResponsesByFileName["theme"]!!.to<GetThemeResult.Theme>()
            val settings = httpResponsesByFileName["settings"]!!.to<GetThemeResult.Settings>()
            // The logos are taken as the raw response content and are not parsed like the theme
            // and settings.
            val coloredLogo = httpResponsesByFileName["logo-colored"]!!.content
            val monochromeLogo = httpResponsesByFileName["logo-monochrome"]!!.content

            // The result is built from the parsed theme and settings and from the two raw logos.
            return GetThemeResult(
                theme = GetThemeResult.Theme(
                    theme.screenColor, theme.fontColor, theme.btnColor, theme.btnFontColor,
                    theme.windowColor, theme.windowFontColor, theme.windowBtnColor
                ),
                settings = GetThemeResult.Settings(
                    settings.created_at, settings.updated_at, settings.default_color
                ),
                logo = GetThemeResult.Logo(
                    coloredBase64 = coloredLogo,
                    monochromeBase64 = monochromeLogo,
                    paxBase64 = ""
                )
            )
        }

        // The message lists each failed file as key, status and content, joined with ", ". For
        // example, a single failed settings download gives "fail to download settings: " followed
        // by its status and content.
        throw ZoopException(
            message = "fail to download "
                    + httpUnsuccessfulResponsesByName.entries.joinToString(", ") { entry ->
                        "${entry.key}: ${entry.value.statusCode}, ${entry.value.content}"
                    }
        )
    }

    /**
     * This variant uses the getZoopApi base URL and sends no Authorization header. The body is the
     * same ConfirmRequestBody as in the MyPinPad variant.
     */
    override suspend fun changeTransactionConfirmationStatusWithSymbiotic(
        marketplaceId: String,
        transaction: String,
        confirmed: Boolean
    ): ConfirmTransactionResult? {
        val httpRequest =
            networkService.makeRequestBuilder()
                .baseUrl(configurationService.zoopApi)
                .path(ZECServiceConstants.TapOnPhone.Symbiotic.CONFIRM_TRANSACTION_PATH)
                .method(HttpMethod.POST)
                .bodyAsJSON(
                    ConfirmRequestBody(
                        marketplaceId = marketplaceId,
                        transactionId = transaction,
                        confirm = confirmed
                    )
                ).build()

        val httpResponse = httpClient.ask(httpRequest)

        return if (httpResponse.isSuccess) {
            httpResponse.to<ConfirmTransactionResult>()
        } else {
            logUnsuccessfulHttpRequest(httpRequest, httpResponse)
            null
        }
    }

    /**
     * This variant differs from the Symbiotic one only in its base URL, its path and the session
     * access key sent as Authorization.
     */
    override suspend fun changeTransactionConfirmationStatusWithMyPinPad(
        marketplaceId: String,
        transaction: String,
        confirmed: Boolean
    ): ConfirmTransactionResult? {
        val httpRequest =
            networkService.makeRequestBuilder()
                .baseUrl(configurationService.zoopNewApi)
                .path(ZECServiceConstants.TapOnPhone.MyPinpad.CONFIRM_TRANSACTION_PATH)
                .header("Authorization", configurationService.session.accessKey)
                .method(HttpMethod.POST)
                .bodyAsJSON(
                    ConfirmRequestBody(
                        marketplaceId = marketplaceId,
                        transactionId = transaction,
                        confirm = confirmed
                    )
                ).build()

        val httpResponse = httpClient.ask(httpRequest)

        return if (httpResponse.isSuccess) {
            httpResponse.to<ConfirmTransactionResult>()
        } else {
            logUnsuccessfulHttpRequest(httpRequest, httpResponse)
            null
        }
    }

    /**
     * Only the success flag is returned, and the response body is not read.
     */
    override suspend fun postEvent(event: ZECService.Event): Boolean {
        val httpRequest =
            networkService.makeRequestBuilder()
                .baseUrl(configurationService.zoopNewApi)
                .path(ZECServiceConstants.Commons.EVENT_SEND_PATH)
                .header("Authorization", configurationService.session.accessKey)
                .method(HttpMethod.POST)
                .bodyAsJSON(event)
                .build()

        val httpResponse = httpClient.ask(httpRequest)

        return if (httpResponse.isSuccess) {
            true
        } else {
            logUnsuccessfulHttpRequest(httpRequest, httpResponse)
            false
        }
    }

    /**
     * Sends a receipt by SMS, identifying the transaction either by receipt id or by transaction
     * id, with marketplace, seller and terminal taken from the current session.
     */
    override suspend fun sendSms(smsParameters: SmsParameters): SendMessageResponse? {

        // The receipt-id body is built only when a receipt id is present, so a null here tells the
        // request step to fall back to the transaction id.
        val receiptIdBody = if (smsParameters.transactionData.receiptId != null) {
            ReceiptIdSendSmsRequestBody(
                receiptId = smsParameters.transactionData.receiptId!!,
                phoneNumber = smsParameters.phoneNumber,
                marketplaceId = configurationService.session.marketplace,
                sellerId = configurationService.session.seller,
                terminalId = configurationService.session.terminal
            )
        } else {
            null
        }

        // The transaction-id body is built whenever a transaction id exists, even if the
        // receipt-id body above is also built.
        val transactionIdBody = smsParameters.transactionData.transactionId?.let {
            PaymentsTransactionIdSendSmsRequestBody(
                paymentsTransactionId = it,
                phoneNumber = smsParameters.phoneNumber,
                marketplaceId = configurationService.session.marketplace,
                sellerId = configurationService.session.seller,
                terminalId = configurationService.session.terminal
            )
        }

        // The body chooses the receipt id first. For example, when both ids are set, only the
        // receipt-id body is sent. When neither is set, ZoopException is thrown while the request
        // is being built, so no HTTP call is made.
        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path(ZECServiceConstants.Commons.SEND_SMS_PATH)
            .header("Authorization", configurationService.session.accessKey)
            .bodyAsJSON(
                receiptIdBody ?: transactionIdBody
                ?: throw ZoopException("No transaction id or receipt id")
            )
            .method(HttpMethod.POST)
            .build()

        val response = httpClient.ask(request)

        // A failure is returned as null rather than thrown, so callers must check for null.
        return if (response.isSuccess) {
            response.to<SendMessageResponse>()
        } else {
            logUnsuccessfulHttpRequest(request, response)
            null
        }
    }

    /**
     * On a failed response this returns an empty list, which callers cannot tell apart from a
     * successful reply with no banks.
     */
    override suspend fun paymentInitAvailableBanks(): Iterable<Bank> {
        val request = networkService.makeRequestBuilder()
            .baseUrl(paymentInitNoDNSBaseUrl(configurationService.zoopNewApi))
            .path(paymentInitNoDNSPath(ZECServiceConstants.PaymentInit.LIST_BANKS_PATH))
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.GET)
            .build()
        val response = httpClient.ask(request)
        return if (response.isSuccess) {
            // Only the data field of ListBanksResult is returned to the caller.
            response.to<ListBanksResult>().data
        } else {
            logUnsuccessfulHttpRequest(request, response)
            ArrayList()
        }
    }

    override suspend fun paymentInitStartPayment(
        amount: Long,
        terminalTransactionId: String,
        referenceId: String,
        personalId: String,
        brandId: String,
        description: String
    ): StartPaymentResult {
        // The amount arrives in cents and is divided by 100 as a Float before formatting with two
        // decimals, so 12345 becomes 123.45. Dots and hyphens are removed from personalId, so
        // 123.456.789-09 is sent as 12345678909.
        val request = networkService.makeRequestBuilder()
            .baseUrl(paymentInitNoDNSBaseUrl(configurationService.zoopNewApi))
            .path(paymentInitNoDNSPath(ZECServiceConstants.PaymentInit.START_PAYMENT_PATH))
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                StartPaymentRequestBody(
                    marketplaceId = configurationService.session.marketplace,
                    sellerId = configurationService.session.seller,
                    serialNumber = configurationService.session.terminal,
                    amount = "%.2f".format(amount / 100F),
                    terminalTransactionId = terminalTransactionId,
                    referenceId = referenceId,
                    cpf_cnpj = personalId.filter { it != '.' && it != '-' },
                    brand_id = brandId,
                    description = description
                )
            )
            .build()
        val response = httpClient.ask(request)
        // Unlike the bank listing, a failure here throws ZoopException with the message "status:
        // body", for example "400: " followed by the response content.
        return if (response.isSuccess) {
            response.to<StartPaymentResult>()
        } else {
            logUnsuccessfulHttpRequest(request, response)
            throw ZoopException(response.statusCode.toString() + ": " + response.content)
        }
    }

    override suspend fun paymentInitPay(
        state: String,
        error: String,
        errorDescription: String,
        errorUri: String,
        code: String,
        idToken: String,
        transactionId: String,
        terminalTransactionId: String,
        paymentId: String
    ): PaymentResult {
        // All the parameters are forwarded unchanged, with idToken sent under the field id_token,
        // along with the same session authorization used by the other calls.
        val request = networkService.makeRequestBuilder()
            .baseUrl(paymentInitNoDNSBaseUrl(configurationService.zoopNewApi))
            .path(paymentInitNoDNSPath(ZECServiceConstants.PaymentInit.PAYMENT_PATH))
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                PaymentRequestBody(
                    state = state,
                    error = error,
                    errorDescription = errorDescription,
                    errorUri = errorUri,
                    code = code,
                    id_token = idToken,
                    transactionId = transactionId,
                    terminalTransactionId = terminalTransactionId,
                    paymentId = paymentId
                )
            )
            .build()
        val response = httpClient.ask(request)
        // A failure throws ZoopException with the status code and body, the same as in
        // paymentInitStartPayment.
        return if (response.isSuccess) {
            response.to<PaymentResult>()
        } else {
            logUnsuccessfulHttpRequest(request, response)
            throw ZoopException(response.statusCode.toString() + ": " + response.content)
        }
    }

    /**
     * Every field is a non-null String without a default, so each of the nine values must be
     * present when decoding.
     */
    @Serializable
    data class PaymentRequestBody(
        val state: String,
        val error: String,
        val errorDescription: String,
        val errorUri: String,
        val code: String,
        val id_token: String,
        val transactionId: String,
        val terminalTransactionId: String,
        val paymentId: String,
    )
    /**
     * Produces text such as "base/path answered with status code 500: body". The tag falls back to
     * "HttpRequest" when the class has no simple name.
     */
    private fun logUnsuccessfulHttpRequest(request: HttpRequest, response: HttpResponse) {
        val errorMessage = "${request.baseUrl}/${request.path} answered with status code ${response.statusCode}: ${response.content}"
        logService?.let {
            it.error(this::class.simpleName ?: "HttpRequest", errorMessage)
        }
    }

    override suspend fun fetchApiSettings(): ApiSettingsResult? {
        logService?.let {
            it.log(this::class.simpleName ?: "ApiSettingsResult", "baseUrl: ${configurationService.zoopNewApi}")
        }

        logService?.let {
            it.log(this::class.simpleName ?: "ApiSettingsResult", "path: zec-authorizer/proxyTo")
        }

        val request = networkService
            .makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path(ZECServiceConstants.Smartpos.AUTHORIZER_PATH)
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(ApiSettingsRequestBody("apisettings", params = Params("1", "")))
            .build()

        // This call is not wrapped in try/catch, so any exception from ask propagates to the
        // caller instead of yielding null.
        val response = httpClient.ask(request)

        // Only a successful status is decoded. Any other status is logged and returned as null.
        return if (response.isSuccess) response.to<ApiSettingsResult>() else {
            logUnsuccessfulHttpRequest(request, response)
            null
        }
    }

    /**
     * Returns true only when the response reports success. Otherwise it hands the request and
     * response to logUnsuccessfulHttpRequest and returns false, so callers get a non-success
     * status as false rather than as an exception.
     */
    override suspend fun confirmScrAsynchronously(action: String, fncCommandOutput: String, uniqueIdentifier: String): Boolean {
        // The log tag falls back to a fixed string when the class's simple name is null, and
        // nothing is logged when logService is null.
        logService?.log(this::class.simpleName ?: "Confirm SCR", "baseUrl: ${configurationService.asyncConfirmEndpoint}")
        logService?.log(this::class.simpleName ?: "Confirm SCR", "path: zec-authorizer/proxyTo")

        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.asyncConfirmEndpoint)
            .path(
                path = "${ZECServiceConstants.Smartpos.ASYNC_CONFIRM_REVERT_PATH}/" +
                    "${configurationService.session.marketplace}/sellers/" +
                    "${configurationService.session.seller}/transactions/00000000000000000000000000000000"
            )
            .header(
                "Authorization",
                configurationService.session.accessKey,
            )
            .method(
                HttpMethod.POST
            )
            .bodyAsJSON(
                ConfirmSuperChargeRequestBody(
                    action = action,
                    d = fncCommandOutput,
                    uniqueIdentifier = uniqueIdentifier
                )
            )
            .build()

        val response = httpClient.ask(request)
        return if (response.isSuccess) {
            true
        } else {
            logUnsuccessfulHttpRequest(request, response)
            false
        }
    }

    /**
     * Mirrors confirmScrAsynchronously with the same endpoint, path, header and method, and
     * differs only in the body type, where the reason is sent in the request field.
     */
    override suspend fun revertScrAsynchronously(action: String, reason: String, uniqueIdentifier: String): Boolean {
        logService?.log(this::class.simpleName ?: "Revert SCR", "baseUrl: ${configurationService.asyncConfirmEndpoint}")
        logService?.log(this::class.simpleName ?: "Revert SCR", "path: zec-authorizer/proxyTo")

        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.asyncConfirmEndpoint)
            .path(
                path = "${ZECServiceConstants.Smartpos.ASYNC_CONFIRM_REVERT_PATH}/" +
                    "${configurationService.session.marketplace}/sellers/" +
                    "${configurationService.session.seller}/transactions/00000000000000000000000000000000"
            )
            .header(
                "Authorization",
                configurationService.session.accessKey,
            )
            .method(
                HttpMethod.POST
            )
            .bodyAsJSON(
                RevertSuperChargeRequestBody(
                    action = action,
                    reason = reason,
                    uniqueIdentifier = uniqueIdentifier
                )
            )
            .build()

        val response = httpClient.ask(request)
        return if (response.isSuccess) {
            true
        } else {
            logUnsuccessfulHttpRequest(request, response)
            false
        }
    }

    @Serializable
    data class Params(
        val full: String,
        val keys: String
    )

    @Serializable
    data class ApiSettingsRequestBody(val svc: String, val params: Params)

    /**
     * Serializable request body holding an action, a value in d and a unique identifier; the
     * property names serve as the serial field names.
     */
    @Serializable
    data class ConfirmSuperChargeRequestBody(
        val action: String,
        val d: String,
        val uniqueIdentifier: String,
    )

    /**
     * Has the same shape as the confirm body, with a reason in place of d.
     */
    @Serializable
    data class RevertSuperChargeRequestBody(
        val action: String,
        val reason: String,
        val uniqueIdentifier: String,
    )

    override suspend fun openStandardEMVChannel(): EMVChannel {
        /**
         * logService is nullable, so the safe call skips logging when none was supplied; the tag
         * falls back to fixed text when the class has no simple name.
         */
        logService?.log(this::class.simpleName ?: "Websocket Connection", "zoopWebsocketUrl: ${configurationService.zoopWebsocketUrl}")
        /**
         * The standard channel connects to the configured websocket URL with /c appended.
         */
        val connectionRequest = networkService.makeRequestBuilder().baseUrl("${configurationService.zoopWebsocketUrl}/c").build()

        return InternalEMVChannel(
            websocketClient = networkService.makeWebsocketClient(),
            configurationService = configurationService,
            platformService = platformService,
            connectionRequest = connectionRequest,
        )
    }

    override fun openPOSEMVChannel(): EMVChannel {
        logService?.log(this::class.simpleName ?: "Websocket Connection", "zoopWebsocketUrl: ${configurationService.zoopWebsocketUrl}")
        // The POS path embeds the session's terminal, so a terminal value of 42 gives
        // <url>/pos/42; the session is read at call time.
        val connectionRequest = networkService.makeRequestBuilder()
            .baseUrl("${configurationService.zoopWebsocketUrl}/pos/${configurationService.session.terminal}").build()

        return InternalEMVChannel(
            websocketClient = networkService.makeWebsocketClient(),
            configurationService = configurationService,
            platformService = platformService,
            connectionRequest = connectionRequest,
        )
    }

    override fun connectGateway(channel: EMVChannel, terminal: Terminal, database: Database): EMVTerminalGateway {
        return InternalEMVTerminalGateway(
            channel = channel,
            terminal = terminal,
            database = database
        ).also {
            // These services are assigned after construction rather than passed in, and they are
            // set before the gateway is returned.
            it.configurationService = configurationService
            it.logService = logService
            it.transactionService = transactionService
        }
    }

    override fun connectSmartGateway(
        channelFactory: () -> EMVChannel,
        terminalFactory: () -> Terminal,
        database: Database,
    ): EMVSmartTerminalGateway {
        // The smart gateway receives factories instead of a channel and terminal, plus a reference
        // to this service.
        val gateway = InternalSmartEMVTerminalGateway(
            zecService = this,
            channelFactory = channelFactory,
            terminalFactory = terminalFactory,
            platformService = platformService,
            database = database
        )

        gateway.logService = logService
        gateway.configurationService = configurationService
        gateway.transactionService = transactionService

        return gateway
    }

    // In production, payment initializer paths are mapped to their preprod routes.
    private fun paymentInitNoDNSPath(path: String) =
        if (configurationService.environment != Environment.Production) {
            path
        } else {
            // A path such as paymentsInitializer/banks becomes preprod/banks, and any other path
            // is returned unchanged.
            when (path) {
                ZECServiceConstants.PaymentInit.START_PAYMENT_PATH -> "preprod/consent"
                ZECServiceConstants.PaymentInit.LIST_BANKS_PATH -> "preprod/banks"
                ZECServiceConstants.PaymentInit.PAYMENT_PATH -> "preprod/payments"
                else -> path
            }
        }

    // In production, the given base URL is replaced by a fixed gateway host.
    private fun paymentInitNoDNSBaseUrl(baseUrl: String) =
        if (configurationService.environment != Environment.Production) {
            // Outside production, the caller's base URL is used as given.
            baseUrl
        } else {
            "https://payments-gateway.example"
        }

    // Request body for confirming or rejecting a transaction.
    @Serializable
    data class ConfirmRequestBody(
        val marketplaceId: String,
        val transactionId: String,
        val confirm: Boolean
    )

    // Request body for sending an SMS about a payments transaction.
    @Serializable
    data class PaymentsTransactionIdSendSmsRequestBody(
        val paymentsTransactionId: String,
        val phoneNumber: String,
        val marketplaceId: String,
        val sellerId: String,
        val terminalId: String
    )

    // Request body carrying the receipt, phone, marketplace, seller and terminal
    // identifiers for sending a receipt by SMS.
    @Serializable
    data class ReceiptIdSendSmsRequestBody(
        val receiptId: String,
        val phoneNumber: String,
        val marketplaceId: String,
        val sellerId: String,
        val terminalId: String
    )

    /**
     * Body of the request that starts a payment. Under kotlinx.serialization defaults, the
     * property names become its serialized keys, so cpf_cnpj and brand_id stay snake_case beside
     * the camelCase fields.
     */
    @Serializable
    data class StartPaymentRequestBody(
        val marketplaceId: String,
        val sellerId: String,
        val serialNumber: String,
        val amount: String,
        val terminalTransactionId: String,
        val referenceId: String,
        val cpf_cnpj: String,
        val brand_id: String,
        val description: String
    )
}
