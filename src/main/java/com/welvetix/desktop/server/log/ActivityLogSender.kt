/*
 * Sends an ActivityLogRecord as a JSON POST to a dispatch URL taken from Configuration. The HTTP
 * client is created on first use unless one has been assigned. The result reports whether the
 * response succeeded.
 */
package com.welvetix.desktop.server.log

import com.welvetix.desktop.server.Configuration
import com.welvetix.desktop.server.log.storage.ActivityLogRecord
import com.welvetix.desktop.server.network.http.DefaultHttpClient
import com.welvetix.desktop.server.network.http.HttpClient
import com.welvetix.desktop.server.network.http.HttpMethod
import com.welvetix.desktop.server.network.http.HttpRequest
import com.welvetix.desktop.server.network.http.HttpResponse
import com.welvetix.desktop.server.serialization.json.toJson
import io.ktor.http.Url

class ActivityLogSender {
    private var _httpClient: HttpClient? = null

    /**
     * Parsed once per sender. A missing value, or one that Url rejects, leaves this null, and then
     * send skips sending and returns true.
     */
    var dispatchUrl: Url? = try {
        Configuration.activityLogDispatchUrl?.let { Url(it) }
    } catch (ex: Exception) {
        "Failed to assemble the activity log dispatch URL. Reason: ${ex.message}".also(
            ::println
        )
        null
    }

    /**
     * The first read creates a DefaultHttpClient and caches it. Assign a client before the first
     * send to use it instead of the default.
     */
    var httpClient: HttpClient
        get() = _httpClient ?: DefaultHttpClient().also { _httpClient = it }
        set(value) {
            _httpClient = value
        }

    suspend fun send(logs: ActivityLogRecord): Boolean {
        // Without a dispatch URL there is nowhere to send, which counts as success
        val url = dispatchUrl ?: return true
        val payload = logs.toJson()

        val response: HttpResponse? = httpClient.ask(
            HttpRequest(
                url = url,
                method = HttpMethod.POST,
                body = payload.toString()
            )
        )

        // Returns false only when the response reports failure. A successful send and a skipped
        // send both return true.
        return response?.succeeded == true
    }
}
