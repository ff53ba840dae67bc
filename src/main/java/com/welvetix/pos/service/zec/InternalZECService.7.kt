/*
 * Implements ZECService by posting an "apisettings" request to a proxy path on the configured API
 * base URL and decoding the reply into ApiSettingsResult. networkService builds the request,
 * authorised with the session access key, and httpClient sends it. A failed status is logged
 * through the optional logService and becomes a null result. When logService is null, all logging
 * is skipped.
 */
package com.welvetix.pos.service.zec

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.HttpResponse
import com.welvetix.pos.service.network.NetworkService
import com.welvetix.pos.service.network.http.HttpClient
import kotlinx.serialization.Serializable

internal class InternalZECService(
    private val configurationService: ConfigurationService,
    private val networkService: NetworkService,
    private val logService: LogService?,
    private val httpClient: HttpClient
) : ZECService {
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
            .path("zec-authorizer/proxyTo")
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

}
