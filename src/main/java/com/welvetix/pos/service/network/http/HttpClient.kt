/*
 * Declares the suspending request-to-response contract used by the network layer.
 */
package com.welvetix.pos.service.network.http

import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.HttpResponse

internal interface HttpClient {
    suspend fun ask(request: HttpRequest): HttpResponse
}
