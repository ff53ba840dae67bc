/*
 * Implements the HttpClient interface on a lazily built Ktor client with the Java engine, offering
 * a text request call and a file download call. ask turns the caller's HttpRequest into a Ktor
 * builder through makeRequestBuilder, runs it on the IO dispatcher and returns the status code
 * with the whole body as text. download builds its own GET, streams the body into a file through
 * fileSystem and compares the written byte count with the length that the response reports.
 * download prints its failures and reports them as status -1, while ask lets exceptions propagate.
 */
package com.welvetix.desktop.server.network.http

import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.http.takeFrom
import io.ktor.utils.io.core.endOfInput
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer

class DefaultHttpClient : HttpClient {

    /**
     * Built on the first call to ask or download, then reused by both.
     */
    private val client by lazy {
        io.ktor.client.HttpClient(Java) {
            // Ktor's built-in status check is off, so status checking is left to the validator
            // below.
            expectSuccess = false

            // Any non-2xx status is turned into an IOException
            HttpResponseValidator {
                validateResponse { response ->
                    if (!response.status.isSuccess()) {
                        throw IOException("Failed to execute request: ${response.status}")
                    }
                }
            }
        }
    }

    /**
     * Both the destination sink and the cleanup delete in download go through this, so replacing
     * it changes where downloads are written and removed.
     */
    var fileSystem: FileSystem = FileSystem.SYSTEM

    override suspend fun ask(request: HttpRequest): HttpResponse {
        return withContext(Dispatchers.IO) {
            val response = HttpStatement(makeRequestBuilder(request), client).execute()
            // The whole body is read into memory as one string; a non-2xx status would already
            // have thrown from the validator during execute.
            HttpResponse(response.status.value, response.bodyAsText())
        }
    }

    private fun makeRequestBuilder(request: HttpRequest): HttpRequestBuilder {
        return HttpRequestBuilder().also { builder ->
            builder.url(request.url)

            // The Content-Type added below is appended after these caller headers rather than
            // replacing one the caller set.
            request.headers?.forEach { (name, value) ->
                builder.header(name, value)
            }

            val body = request.body

            // A null or empty body is sent as an empty text/plain payload; any other body is
            // labeled JSON without being checked.
            if (body.isNullOrEmpty()) {
                builder.header("Content-Type", "text/plain")
                builder.setBody("")
            } else {
                builder.header("Content-Type", "application/json")
                builder.setBody(body)
            }

            // Only POST maps to Post; every other method value becomes GET.
            builder.method = when (request.method) {
                HttpMethod.POST -> io.ktor.http.HttpMethod.Post
                else -> io.ktor.http.HttpMethod.Get
            }
        }
    }

    override suspend fun download(url: Url, outputFilePath: Path): HttpResponse {
        val downloadRequest: HttpStatement

        try {
            downloadRequest = HttpStatement(
                builder = HttpRequestBuilder().also { builder ->
                    builder.url.takeFrom(url)
                    builder.method = io.ktor.http.HttpMethod.Get
                },
                client = client
            )
        } catch (ex: Exception) {
            println("Failed to assemble a HTTP request to $url. Reason: ${ex.message}")
            // -1 marks a failure that produced no HTTP status.
            return HttpResponse(-1)
        }

        try {
            return downloadRequest.execute { response ->
                val downloadResponse = HttpResponse(response.status.value)
                val failedResponse = HttpResponse(-1)
                // 0 when the response reports no content length.
                val expectedBytesTotal = response.contentLength() ?: 0L

                // An unsuccessful status is returned as it is, so the caller sees the server's
                // code instead of -1.
                if (!downloadResponse.succeeded) {
                    println("Failed to download from $url with status ${downloadResponse.status}.")
                    return@execute downloadResponse
                }

                // A known positive length is required, because the completeness check after
                // writing compares against it.
                if (expectedBytesTotal <= 0L) {
                    println("Either failed to determine the download size, or the response had no content.")
                    return@execute failedResponse
                }

                var downloadSink: BufferedSink
                var writeComplete = false
                var readBytesTotal: Long = 0L

                try {
                    // mustCreate = false lets an existing file at the path be written over instead
                    // of failing.
                    downloadSink = fileSystem.sink(outputFilePath, mustCreate = false)
                        .buffer()
                } catch (ex: Exception) {
                    println("Failed to create the download destination file at $outputFilePath. Reason: ${ex.message}")
                    return@execute failedResponse
                }

                // The body is streamed to the file in chunks instead of being held in memory
                downloadSink.use { targetFile ->
                    try {
                        val bodyChannel = response.bodyAsChannel()

                        while (!bodyChannel.isClosedForRead) {
                            // Each packet holds up to 4096 bytes and the inner loop drains it; for
                            // example, a 10000-byte body arriving as packets of 4096, 4096 and
                            // 1808 bytes leaves readBytesTotal at 10000.
                            val bodyPacket = bodyChannel.readRemaining(4096L)

                            while (!bodyPacket.endOfInput) {
                                val filePiece = bodyPacket.readBytes()

                                targetFile.write(filePiece)

                                readBytesTotal += filePiece.size
                            }
                        }

                        targetFile.flush()
                        // Set only after the whole channel has been written and flushed; any
                        // exception leaves it false, which leads to the delete below.
                        writeComplete = true
                    } catch (ex: java.io.IOException) {
                        println("Failed to write to the file at $outputFilePath. Reason: ${ex.message}")
                    } catch (ex: Exception) {
                        println("Failed to download the requested file to $outputFilePath. Reason: ${ex.message}")
                    }
                }

                if (writeComplete) {
                    // A body shorter or longer than expected counts as a failure even when every
                    // write succeeded.
                    if (readBytesTotal == expectedBytesTotal) {
                        return@execute downloadResponse
                    } else {
                        println("The content size of the response from $url differs from the expected size. " +
                                "Expected: $expectedBytesTotal bytes. Actual: $readBytesTotal bytes.")
                    }
                }

                try {
                    // Reached on any failed or mismatched write; mustExist = false means an absent
                    // file is not an error, and a failing delete is only printed.
                    fileSystem.delete(outputFilePath, mustExist = false)
                } catch (ex: Exception) {
                    println("Failed to remove the incomplete file at $outputFilePath. Reason: ${ex.message}")
                }

                return@execute failedResponse
            }
        } catch (ex: Exception) {
            // Covers exceptions thrown by execute itself, including the IOException the validator
            // raises.
            println("Failed to make a HTTP request to $url. Reason: ${ex.message}")
            return HttpResponse(-1)
        }
    }


}
