/*
 * Rejects requests while the configured session is invalid, unless the request's route matches one
 * of the allowed regex patterns. With a valid session, the route is never checked.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.configuration.ConfigurationService

class SessionSecurityMiddleware(private val allowedRoutes: Iterable<String>) : Middleware() {

    override suspend fun handle(context: MiddlewareContext) {
        val request = context.request
        val locator = context.locator.accessor()
        val configurationService = locator.get(ConfigurationService::class) as ConfigurationService
        val route = RouteRequestField.GETTER.route(request)
        if (configurationService.session.valid) {
            // A valid session skips the allowed-route check.
            return next(context)
        }
        // The exception stops the chain, so no later middleware sees a forbidden request.
        if (!isSafeRoute(route)) {
            throw ZoopException(
                "request forbidden, because you are using invalid session, " +
                        "it mean that you must provide credentials on initialization " +
                        "or use ZoopFoundationPlugin in order to turn into valid session",
            )
        }
        next(context)
    }

    private fun isSafeRoute(route: String?): Boolean {
        // A request without a route never counts as allowed.
        if (route == null) {
            return false
        }
        // Regex.matches needs the whole route to match, so pattern "a.*" accepts "abc" but pattern
        // "b" rejects it. Each pattern is compiled again on every call.
        return allowedRoutes.any { pattern -> Regex(pattern).matches(route) }
    }
}
