/*
 * Sends the request to the controller that RouteService finds for the request's route, and reports
 * to an optional callback when the call starts, fails and completes. It then passes the context on
 * to the next middleware.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.RouteService

class RouteMiddleware : Middleware() {

    override suspend fun handle(context: MiddlewareContext) {
        val locator = context.locator.accessor()
        val routeService = locator.get(RouteService::class) as RouteService
        val logService = locator.optional(LogService::class) as? LogService
        val request = context.request

        // A request with no route returns without calling next, so the rest of the chain does not
        // run.
        val route = RouteRequestField.GETTER.route(request) ?: return
        val callback = CallbackRequestField.GETTER.callback(request)
        val controller = routeService.find(route)
        // An unknown route is logged as critical if a LogService is registered, and the chain
        // stops here.
        if (controller == null) {
            val message = "not found controller to \"$route\""
            logService?.critical(this::class.simpleName ?: "RouteMiddleware", message)
            return
        }

        // A throwable from the controller goes to callback.fail and is not rethrown. complete runs
        // in finally, after either outcome.
        try {
            callback?.start()
            controller.handle(context.request)
        } catch (throwable: Throwable) {
            callback?.fail(throwable)
        } finally {
            callback?.complete()
        }
        // This is reached even after a failure, because the throwable was caught above.
        next(context)
    }
}
