/*
 * Registers tap-on-phone terminals with backend services and fetches an activation token for a
 * device serial number. Each method builds a request through networkService's builder and sends it
 * with the shared httpClient. On success it decodes the body into that method's result type. On
 * any other response it logs the request and response and returns null. The three methods share no
 * state besides the client, so they can be called in any order.
 */
package com.welvetix.pos.service.zec

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.HttpResponse
import com.welvetix.pos.service.network.NetworkService
import com.welvetix.pos.service.network.http.HttpClient
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.transactionservice.TransactionService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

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
            .baseUrl(configurationService.getZoopApi())
            .path("tap-on-phone/createTerminal")
            .method(HttpMethod.POST)
            .bodyAsJSON(
                TerminalRequestBody(marketplaceId = marketplaceId, sellerId = sellerId, terminalId = terminal)
            )
            .build()

        val response = httpClient.ask(request)

        // A failed response is never decoded. Callers get null, so they cannot tell which status
        // caused the failure.
        return if (response.isSuccess()) {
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
            .baseUrl(configurationService.getZoopNewApi())
            .path("tap-on-phone-mypinpad/terminal")
            .header("Authorization", configurationService.getSession().accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                TerminalRequestBody(marketplaceId = marketplaceId, sellerId = sellerId, terminalId = terminal)
            )
            .build()

        val response = httpClient.ask(request)

        return if (response.isSuccess()) {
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
            .baseUrl(configurationService.getZoopNewApi())
            .path("zec-login/generateToken")
            .method(HttpMethod.GET)
            .query("serialNumber", serialNumber)
            .build()

        val response = httpClient.ask(request)

        return@withContext if (response.isSuccess()) {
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

}
