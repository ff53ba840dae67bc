/*
 * Builds the HTTP request that asks the update service for version information about this install.
 * The URL starts from a configured endpoint or an environment default, replaces its path, and
 * carries manufacturer, model, type and version as query parameters. An Authorization header
 * carries the access key. The public properties take their defaults when the provider is created
 * and can be overwritten before get is called.
 */
package com.welvetix.desktop.server.update

import com.welvetix.desktop.server.Configuration
import com.welvetix.desktop.server.DefaultEndpoints
import com.welvetix.desktop.server.ServerControl
import com.welvetix.desktop.server.Version
import com.welvetix.desktop.server.network.http.HttpRequest
import com.welvetix.desktop.server.type.os
import com.welvetix.pos.type.Environment
import io.ktor.http.URLBuilder
import io.ktor.http.Url

internal class DefaultNewerVersionRequestProvider : NewerVersionRequestProvider {

    private var _requestUrl: Url? = null
    private var _requestEndpoint: Url? = null

    var requestUrl: Url
        get() = _requestUrl ?: getNewerVersionRequestUrl()
        set(value) {
            _requestUrl = value
        }

    private fun getNewerVersionRequestUrl(): Url {
        val builder = URLBuilder(requestEndpoint)
        // Assigning the segments replaces any path the endpoint already had.
        builder.pathSegments = getNewerVersionRequestUrlSubPath()
        // Any query string on the endpoint is dropped, so only the four parameters below are sent.
        builder.parameters.clear()
        builder.parameters["manufacturer"] = deviceManufacturer
        builder.parameters["terminalModel"] = terminalModel
        builder.parameters["type"] = deviceType
        builder.parameters["version"] = versionNumber
        return builder.build()
    }

    var requestEndpoint: Url
        get() = _requestEndpoint ?: getNewerVersionRequestEndpoint()
        set(value) {
            _requestEndpoint = value
        }

    override fun get(): HttpRequest {
        return HttpRequest(url = requestUrl, headers = mapOf("Authorization" to accessKey))
    }

    private fun getNewerVersionRequestEndpoint(): Url {
        // A configured endpoint string takes priority and is parsed on each call; otherwise the
        // default for the current environment is used.
        return getConfiguredLambdaEndpoint() ?: DefaultEndpoints.lambdaEndpointFor(environment)
    }

    private fun getConfiguredLambdaEndpoint(): Url? {
        return Configuration.lambdaEndpoint?.let { Url(it) }
    }

    private fun getNewerVersionRequestUrlSubPath(): List<String> {
        // Staging yields zec-terminal-version/staging/info, and every other environment yields
        // zec-terminal-version/info.
        return buildList {
            add("zec-terminal-version")
            if (environment == Environment.Staging) {
                add("staging")
            }
            add("info")
        }
    }

    var accessKey: String = ServerControl.Credentials.accessKey ?: ""

    var deviceType = "desktop"
    var deviceManufacturer: String = "Zoop".lowercase()
    var environment: Environment = ServerControl.environment
    /**
     * Falls back to an empty string when no OS information is available.
     */
    var terminalModel: String = os?.osName?.lowercase() ?: ""
    var versionNumber: String = Version.name
}
