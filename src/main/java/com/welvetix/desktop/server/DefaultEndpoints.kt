/*
 * Maps an Environment to fixed default hosts for the websocket, lambda and async confirmation
 * services, and builds URLs from those hosts. The websocket URL uses wss and the other two use
 * https. The parameterless properties read ServerControl.environment on every access, so they
 * follow that value rather than caching a result. Any environment other than Production or Staging
 * falls back to the production hosts.
 */
package com.welvetix.desktop.server

import com.welvetix.pos.type.Environment

import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.Url

/** Utility class that helps in getting the default endpoints for the current configuration */
object DefaultEndpoints {
    // These hosts change depending on the environment
    val webSocketEndpoint: Url get() = webSocketEndpointFor(ServerControl.environment)
    val lambdaEndpoint: Url get() = lambdaEndpointFor(ServerControl.environment)
    val asyncConfirmEndpoint: Url get() = asyncConfirmEndpointFor(ServerControl.environment)

    val webSocketHost: String get() = webSocketHostFor(ServerControl.environment)
    val lambdaHost: String get() = lambdaHostFor(ServerControl.environment)
    val asyncConfirmHost: String get() = asyncConfirmHostFor(ServerControl.environment)

    fun webSocketEndpointFor(environment: Environment) = URLBuilder(
        protocol = URLProtocol.WSS,
        host = webSocketHostFor(environment),
    ).build()

    // Note: These hosts do NOT contain path or protocol
    fun webSocketHostFor(environment: Environment) = when (environment) {
        Environment.Production -> "ws.payments-host.example"
        Environment.Staging -> "ws-staging.payments-host.example"
        else -> "ws.payments-host.example"
    }

    fun lambdaEndpointFor(environment: Environment) = URLBuilder(
        protocol = URLProtocol.HTTPS,
        host = lambdaHostFor(environment),
    ).build()

    fun lambdaHostFor(environment: Environment): String = when (environment) {
        Environment.Production -> "lambda.api.payments-host.example"
        Environment.Staging -> "lambda.api.staging.payments-host.example"
        else -> "lambda.api.payments-host.example"
    }

    fun asyncConfirmEndpointFor(environment: Environment) = URLBuilder(
        protocol = URLProtocol.HTTPS,
        host = asyncConfirmHostFor(environment),
    ).build()

    /**
     * The else branch returns the production host, so an unlisted environment still gets a usable
     * value.
     */
    fun asyncConfirmHostFor(environment: Environment): String = when (environment) {
        Environment.Production -> "confirm.api.payments-host.example"
        Environment.Staging -> "confirm.api.staging.payments-host.example"
        else -> "confirm.api.payments-host.example"
    }
}
