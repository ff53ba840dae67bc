/*
 * Wraps the remote calls for activation status, theme download, transaction confirmation and event
 * posting behind the ZECService interface. Each method gets a request builder from the network
 * service, sets a base URL read from the configuration service at call time, sends the request
 * through httpClient.ask and turns the response into a result. Most methods pass a failed request
 * and its response to logUnsuccessfulHttpRequest and return null or false, while getTheme throws a
 * ZoopException instead. The MyPinPad confirmation and postEvent read the session access key from
 * the configuration service when they run. No state is kept between calls beyond the three
 * injected services.
 */
package com.welvetix.pos.service.zec

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.NetworkService
import com.welvetix.pos.service.network.http.HttpClient

/**
 * The configuration service supplies the base URLs and the session, the network service supplies
 * request builders, and httpClient sends the built requests.
 */
internal class InternalZECService(
    private val configurationService: ConfigurationService,
    private val networkService: NetworkService,
    private val httpClient: HttpClient
) : ZECService {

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
            .baseUrl(baseUrl = configurationService.getZoopNewApi())
            .path(path = "zec-login/status")
            .method(method = HttpMethod.GET)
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
                .baseUrl(baseUrl = configurationService.getZoopNewApi())
                .path(path = "zec-login/themas")
                .method(method = HttpMethod.GET)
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
                    theme.screenColor, theme.btnFontColor, theme.btnColor, theme.btnFontColor,
                    theme.windowColor, theme.windowFontColor, theme.windowBtnColor
                ),
                settings = GetThemeResult.Settings(
                    settings.created_at, settings.updated_at, settings.default_color
                ),
                logo = GetThemeResult.Logo(
                    colored = coloredLogo,
                    monochrome = monochromeLogo,
                    default = ""
                )
            )
        }

        // The message lists each failed file as key, status and content, joined with ", ". For
        // example, a single failed settings download gives "fail to download settings: " followed
        // by its status and content.
        throw ZoopException(
            message = "fail to download "
                    + httpUnsuccessfulResponsesByName.entries.joinToString(", ") { entry ->
                        "${entry.key}: ${entry.value.status}, ${entry.value.content}"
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
                .baseUrl(baseUrl = configurationService.getZoopApi())
                .path(path = "tap-on-phone/confirmTransaction")
                .method(method = HttpMethod.POST)
                .bodyAsJSON(
                    ConfirmRequestBody(
                        marketplaceId = marketplaceId,
                        transaction = transaction,
                        confirmed = confirmed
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
                .baseUrl(baseUrl = configurationService.getZoopNewApi())
                .path(path = "tap-on-phone-mypinpad/transaction/confirm")
                .header("Authorization", configurationService.session.accessKey)
                .method(method = HttpMethod.POST)
                .bodyAsJSON(
                    ConfirmRequestBody(
                        marketplaceId = marketplaceId,
                        transaction = transaction,
                        confirmed = confirmed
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
                .baseUrl(baseUrl = configurationService.getZoopNewApi())
                .path(path = "event/send")
                .header("Authorization", configurationService.session.accessKey)
                .method(method = HttpMethod.POST)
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
}
