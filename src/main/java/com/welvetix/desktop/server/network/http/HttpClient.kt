package com.welvetix.desktop.server.network.http

import io.ktor.http.Url
import okio.Path

/**
 * HTTP client
 */
interface HttpClient {

    /**
     * Process the HTTP request and return the response
     *
     * @param request HTTP request to process
     * @return HTTP response
     */
    suspend fun ask(request: HttpRequest): HttpResponse?

    /**
     * Download a file and return the HTTP response
     *
     * @param url            Url
     * @param outputFilePath Output file path
     * @return HTTP response
     */
    suspend fun download(url: Url, outputFilePath: Path): HttpResponse?
    
}
