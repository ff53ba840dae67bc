/*
 * Asks an update service whether a newer version exists and keeps the answer for later reads
 * through getNewVersionInfo. check runs the steps in order: it clears the previous result, builds
 * a request through the request provider, sends it through the HTTP client, parses the JSON body
 * and stores a NewVersionInfo only when every field is usable. The provider and client are created
 * on first use unless a caller sets replacements before calling check. Failures are printed and
 * end the check early rather than being thrown.
 */
package com.welvetix.desktop.server.update

import com.welvetix.desktop.server.network.http.DefaultHttpClient
import com.welvetix.desktop.server.network.http.HttpClient
import io.ktor.http.Url
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class DefaultNewerVersionChecker : NewerVersionChecker {

    /**
     * Both backing fields stay null until a getter creates a default or a setter injects a
     * replacement.
     */
    private var _newerVersionRequestProvider: NewerVersionRequestProvider? = null
    private var _httpClient: HttpClient? = null

    /**
     * Set only by extractNewVersionInfo, so it stays null after a check that reports no update or
     * ends early.
     */
    private var _newVersionInfo: NewVersionInfo? = null

    var newerVersionRequestProvider: NewerVersionRequestProvider
        get() {
            if (_newerVersionRequestProvider == null) {
                _newerVersionRequestProvider = DefaultNewerVersionRequestProvider()
            }
            return _newerVersionRequestProvider!!
        }
        set(value) {
            _newerVersionRequestProvider = value
        }

    var httpClient: HttpClient
        get() {
            if (_httpClient == null) {
                _httpClient = DefaultHttpClient()
            }
            return _httpClient!!
        }
        set(value) {
            _httpClient = value
        }

    override fun getNewVersionInfo(): NewVersionInfo? = _newVersionInfo

    /**
     * Returns true whenever a response body was parsed, even if it reports no new version, so
     * callers must still read getNewVersionInfo to learn whether an update exists.
     */
    override suspend fun check(): Boolean {
        // Clearing first stops a result from an earlier check surviving a later failed one.
        reset()
        val response = queryForNewerVersion() ?: return false
        extractNewVersionInfo(response)
        return true
    }

    private fun reset() {
        _newVersionInfo = null
    }

    private suspend fun queryForNewerVersion(): NewerVersionQueryResponse? {
        val request = try {
            newerVersionRequestProvider.get()
        } catch (ex: Exception) {
            println("Failed to assemble the new version query request. Reason: ${ex.message}")
            return null
        }
        println(request.toString())
        val response = try {
            // A null reply from the client returns null from the whole method, not just from the
            // try block.
            httpClient.ask(request) ?: return null
        } catch (ex: Exception) {
            println("Failed to query for a newer version. Reason: ${ex.message}")
            return null
        }
        if (!response.succeeded) {
            println("Request failed with status code ${response.status}")
            return null
        }
        println("HttpResponse OK")

        // A successful response with no body is treated the same as a failed query.
        val responseContent = response.content ?: return null

        return parseNewerVersionQueryResponse(responseContent)
    }

    private fun parseNewerVersionQueryResponse(response: String): NewerVersionQueryResponse? {
        return try {
            jsonConfig.decodeFromString<NewerVersionQueryResponse>(response)
        } catch (ex: IllegalArgumentException) {
            println("Failed to parse the request response. Reason: ${ex.message}")
            null
        }
    }

    private fun extractNewVersionInfo(queryResponse: NewerVersionQueryResponse) {
        if (!queryResponse.hasNewVersion) {
            println("Pinpad Server esta usando a versao mais atualizada.")
            return
        }
        // A response that claims a new version but lacks a version or a link leaves the stored
        // info null.
        val version = queryResponse.version ?: return
        val webLink = queryResponse.link ?: return
        println("Atualizacao: versao $version")
        println("Disponivel em $webLink")
        val downloadLink = try {
            Url(webLink)
        } catch (ex: Exception) {
            println("Failed to parse the download link $webLink as an URL. Reason: ${ex.message}")
            return
        }
        _newVersionInfo = NewVersionInfo(version, downloadLink)
    }

    companion object {
        private val jsonConfig by lazy {
            Json {
                // Fields the response class does not declare are skipped, so extra server fields
                // do not make decoding fail.
                ignoreUnknownKeys = true
            }
        }
    }
}
