/*
 * When the request carries an application callback, forwards every ApplicationEvent from the event
 * bus to that callback while the rest of the chain runs. Requests without a callback go straight
 * to the next middleware.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.event.ApplicationEvent
import com.welvetix.pos.requestfield.ApplicationCallbackRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext
import com.welvetix.pos.service.eventbus.EventBusService
import com.welvetix.pos.type.CallbackCallable

/**
 * This [Middleware] uses [ApplicationCallback] from the [Request],
 * and if it's exist, notifies user about application events.
 *
 * For more info see [Middleware] and [ApplicationCallback]
 * */
class ApplicationEventNotifierMiddleware : Middleware() {
    override suspend fun handle(context: MiddlewareContext) {
        val request = context.request
        val callback = ApplicationCallbackRequestField.applicationCallback(request)
            ?: return next(context)

        val locator = context.locator
        val accessor = locator.accessor()
        val eventBus = accessor.get(EventBusService::class) as EventBusService

        class EventHandler(
            private val callback: CallbackCallable,
        ) {
            fun onEvent(event: ApplicationEvent) {
                callback.notify(event)
            }
        }

        val handler = EventHandler(callback)

        // Unsubscribing passes a second reference to the same bound function, so removal relies on
        // Kotlin treating bound references with the same receiver and function as equal.
        eventBus.subscribe(handler::onEvent)

        // The finally block ends the subscription even when the chain throws, so events after this
        // request are not delivered to its callback.
        try {
            next(context)
        } finally {
            eventBus.unsubscribe(handler::onEvent)
        }
    }
}
