/*
 * Evaluates the device capabilities reported by the foundation plugin before the rest of the chain
 * runs. If any capability is absent, it reports the failure and does not call next.
 */
package com.welvetix.pos.middleware

import com.welvetix.pos.exception.ZoopCapabilityException
import com.welvetix.pos.plugin.ZoopFoundationPlugin
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.service.chain.Middleware
import com.welvetix.pos.service.chain.MiddlewareContext

/**
 * This [Middleware] uses [ZoopFoundationPlugin] that has [Capability],
 * that performs device capability evaluation and stops operation in case of
 * missing of some capability of current device.
 *
 * For more info see [Middleware], [Capability] and [ZoopFoundationPlugin]
 * */
class CapabilityValidatorMiddleware(
    private val foundationPlugin: ZoopFoundationPlugin,
) : Middleware() {
    override suspend fun handle(context: MiddlewareContext) {
        val capability = foundationPlugin.getCapability()
        val result = capability.evaluate()
        if (result.absents.count() > 0) {
            // For absents A and B the message is "A, B".
            val absents = result.absents.joinToString(", ")
            val callback = CallbackRequestField.callback(context.request)
            val exception = ZoopCapabilityException(absents)
            // Without a callback, the exception leaves handle and reaches whoever called this
            // middleware.
            if (callback == null)
                throw exception
            else
                callback.fail(exception)

            // Either way the chain stops here; the callback path calls only fail, not start or
            // complete.
            return
        }

        next(context)
    }
}
