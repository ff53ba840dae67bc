/*
 * Supplies the HTTP and websocket clients of NetworkService, each built from the shared
 * configuration service. Every call returns a new client instance, and request builders come from
 * the interface default.
 */
package com.welvetix.pos.service.network

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.network.http.HttpClient
import com.welvetix.pos.service.network.http.InternalHttpClient
import com.welvetix.pos.service.network.websocket.InternalWebsocketClient
import com.welvetix.pos.service.network.websocket.WebsocketClient

internal class InternalNetworkService(
    val configurationService: ConfigurationService
) : NetworkService {

    override fun makeHttpClient(): HttpClient = InternalHttpClient(configurationService)

    override fun makeWebsocketClient(): WebsocketClient = InternalWebsocketClient(configurationService)
}
