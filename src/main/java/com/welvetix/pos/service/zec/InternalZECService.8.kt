/*
 * Sends asynchronous confirm and revert requests for an SCR to the endpoint named in
 * configuration, implementing ZECService. Each method logs the base URL and builds a POST through
 * the network service's request builder. The path is built from the session's marketplace and
 * seller, and an Authorization header carries the session's access key. The request is then sent
 * with the HTTP client and the outcome becomes a Boolean. Session values are read when each
 * request is built, so every call uses the session as it stands at that moment.
 */
package com.welvetix.pos.service.zec

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.NetworkService
import com.welvetix.pos.service.network.http.HttpClient
import kotlinx.serialization.Serializable

class InternalZECService(
    private val zecUrl: ZECUrl,
    private val configurationService: ConfigurationService,
    private val networkService: NetworkService,
    private val logService: LogService?,
    private val zecAuthorizerService: ZECAuthorizerService,
    private val httpClient: HttpClient
) : ZECService {

    /**
     * Returns true only when the response reports success. Otherwise it hands the request and
     * response to logUnsuccessfulHttpRequest and returns false, so callers get a non-success
     * status as false rather than as an exception.
     */
    override suspend fun confirmScrAsynchronously(action: String, d: String, uniqueIdentifier: String): Boolean {
        // The log tag falls back to a fixed string when the class's simple name is null, and
        // nothing is logged when logService is null.
        logService?.log(this::class.simpleName ?: "Confirm SCR", "baseUrl: ${configurationService.asyncConfirmEndpoint}")
        logService?.log(this::class.simpleName ?: "Confirm SCR", "path: zec-authorizer/proxyTo")

        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.asyncConfirmEndpoint)
            .path(
                path = "zec/asyncrc/marketplaces/" +
                    "${configurationService.session.marketplace}/sellers/" +
                    "${configurationService.session.seller}/transactions/00000000000000000000000000000000"
            )
            .header(
                "Authorization",
                configurationService.session.accessKey,
            )
            .method(
                httpMethod = HttpMethod.POST
            )
            .bodyAsJSON(
                data = ConfirmSuperChargeRequestBody(
                    action = action,
                    request = d,
                    uuid = uniqueIdentifier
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
                path = "zec/asyncrc/marketplaces/" +
                    "${configurationService.session.marketplace}/sellers/" +
                    "${configurationService.session.seller}/transactions/00000000000000000000000000000000"
            )
            .header(
                "Authorization",
                configurationService.session.accessKey,
            )
            .method(
                httpMethod = HttpMethod.POST
            )
            .bodyAsJSON(
                data = RevertSuperChargeRequestBody(
                    action = action,
                    request = reason,
                    uuid = uniqueIdentifier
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
}
