/*
 * Keeps a singly linked chain of middleware and runs each request through it. Every process call
 * builds a fresh context from the locator and request and hands it to the head; with no middleware
 * registered, nothing runs.
 */
package com.welvetix.pos.service.chain

import com.welvetix.pos.api.service.locator.LocatorService
import com.welvetix.pos.type.Request

internal class InternalChainService(private val locator: LocatorService) : ChainService {

    private var head: Middleware? = null

    override fun use(middleware: Middleware) {
        // Each new middleware is prepended: after use(A) then use(B), B handles first and reaches
        // A only through next.
        head = if (head == null) {
            middleware
        } else {
            middleware.setNext(head)
            middleware
        }
    }

    internal suspend fun process(request: Request) {
        val context = MiddlewareContext(locator, request)
        head?.handle(context)
    }
}
