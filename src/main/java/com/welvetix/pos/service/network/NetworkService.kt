/*
 * Declares the network service contract: a default method that creates a fresh HttpRequestBuilder,
 * plus factories for HTTP and websocket clients that implementations must supply.
 */
package com.welvetix.pos.service.network

import com.welvetix.pos.service.Service
import com.welvetix.pos.service.network.http.HttpClient
import com.welvetix.pos.service.network.websocket.WebsocketClient

/**
 * NetworkService
 *
 * Network service responsible for web requests.
 */

internal interface NetworkService : Service {

    public fun makeRequestBuilder(): HttpRequestBuilder {
        return HttpRequestBuilder()
    }

    public fun makeHttpClient(): HttpClient

    public fun makeWebsocketClient(): WebsocketClient
}
