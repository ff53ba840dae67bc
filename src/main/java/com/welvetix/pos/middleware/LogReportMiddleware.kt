/*
 * Writes a trace dump of each request to the optional LogService and then continues the chain,
 * with or without a log.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.log.LogService

/**
 * This [Middleware] uses [LogService] and reports to the LogService about [Request] ARRIVAL.
 *
 * For more info see [Middleware] and [LogService]
 * */
class LogReportMiddleware : Middleware() {
    override suspend fun handle(context: MiddlewareContext) {
        val accessor = context.locator.accessor()
        val log = accessor.optional(LogService::class) as? LogService
        if (log != null) {
            // simpleName is null for anonymous classes, and the fixed tag is used then.
            log.trace(this::class.simpleName ?: "LogReportMiddleware", context.request.dump())
        }

        next(context)
    }
}
