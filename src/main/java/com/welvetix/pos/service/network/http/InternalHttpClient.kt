/*
 * Sends HttpRequest values through one shared Ktor CIO client and returns the status code and text
 * body as an HttpResponse. ask builds the Ktor request with makeRequestBuilder and executes it on
 * the IO dispatcher. Failures pass through enforceZoopException, so they reach callers as
 * ZoopException, while HTTP error statuses come back as ordinary responses.
 */
package com.welvetix.pos.service.network.http

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.HttpResponse
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.appendPathSegments
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InternalHttpClient(
    configurationService: ConfigurationService
) : HttpClient {

    /**
     * Built on the first ask, then reused by every later call on this instance.
     */
    private val client by lazy {
        io.ktor.client.HttpClient(CIO) {

            // Non-2xx responses are returned as an HttpResponse
            // with their status code instead of being thrown.
            expectSuccess = false
        }
    }

    override suspend fun ask(request: HttpRequest): HttpResponse {
        var result = HttpResponse(statusCode = 0, content = "")

        val builder = makeRequestBuilder(request)

        withContext(Dispatchers.IO) {
            enforceZoopException {
                // The body is read fully as text inside this block, so the response is consumed
                // before the IO context ends.
                val statement = HttpStatement(builder, client)
                val response = statement.execute()
                val content = response.bodyAsText()
                result = HttpResponse(
                    statusCode = response.status.value,
                    content = content
                )
            }
        }

        return result
    }

    private fun makeRequestBuilder(request: HttpRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.url(request.baseUrl)
        // Outer slashes are trimmed, and with encodeSlash false inner slashes split the path, so
        // "/v1/charges/" appends the segments v1 and charges to the base URL's path.
        builder.url.appendPathSegments(
            request.path.trim('/'),
            encodeSlash = false
        )

        request.query.forEach { (k, v) -> builder.parameter(k, v) }
        request.header.forEach { (k, v) -> builder.header(k, v) }

        // A non-empty body is sent as JSON; otherwise an explicit empty text/plain body is set.
        if (request.body.isNotEmpty()) {
            builder.header("Content-Type", "application/json")
            builder.setBody(request.body)
        } else {
            builder.header("Content-Type", "text/plain")
            builder.setBody("")
        }

        // Any method outside the five mapped values falls back to GET.
        builder.method = when (request.method) {
            HttpMethod.GET -> io.ktor.http.HttpMethod.Get
            HttpMethod.POST -> io.ktor.http.HttpMethod.Post
            HttpMethod.PUT -> io.ktor.http.HttpMethod.Put
            HttpMethod.DELETE -> io.ktor.http.HttpMethod.Delete
            HttpMethod.PATCH -> io.ktor.http.HttpMethod.Patch
            else -> io.ktor.http.HttpMethod.Get
        }

        return builder
    }

    /**
     * Cancellation passes through unwrapped. IllegalStateException is matched next and gets the
     * extra message with its text and stack trace. Any other Exception is wrapped with only its
     * cause, and throwables that are not Exceptions pass through unwrapped.
     */
    private suspend inline fun <T> enforceZoopException(statement: suspend () -> T) {
        try {
            statement()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {

            // Keeps the original message and stack trace in the wrapped exception.
            throw ZoopException(
                innerException = e,
                message = "call already executed: ${e.message} || ${e.stackTraceToString()}"
            )
        } catch (e: Exception) {
            throw ZoopException(
                innerException = e
            )
        }
    }
}
