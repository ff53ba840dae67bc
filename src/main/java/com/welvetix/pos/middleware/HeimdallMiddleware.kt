/*
 * Runs the rest of the chain and stops a ZoopException from escaping handle. With a callback, the
 * error goes to that callback; without one, it is only logged. Other exception types pass through
 * unchanged.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.log.LogService

/**
 * This [Middleware] catches [ZoopException] from next [Middleware]s,
 * and if [Callback] exists then notifies about error,
 * otherwise only logs it.
 *
 * For more info see [Middleware] and [ZoopException]
 * */
class HeimdallMiddleware : Middleware() {
    override suspend fun handle(context: MiddlewareContext) {
        val request = context.request
        val callback = CallbackRequestField.callback(request)
        val serviceLocator = context.locator.accessor()
        // Logging is optional; if no LogService is registered, a ZoopException is still caught,
        // but without a log line.
        val logService = serviceLocator.optional(LogService::class) as? LogService
        try {
            next(context)
        } catch (e: ZoopException) {
            // With no callback, the error is logged and handle returns normally.
            if (callback == null) {
                logService?.critical("ZoopFoundationPlugin", "unhandled error caught: ${e.message ?: "unknown"}")
            } else {
                logService?.critical("ZoopFoundationPlugin", "${e.message ?: "Heimdall protected the user from crash app"}")
                // The calls go start, fail, complete in this order, so the callback sees a
                // complete lifecycle for the error.
                callback.start()
                callback.fail(e)
                callback.complete()
            }
        }
    }
}
