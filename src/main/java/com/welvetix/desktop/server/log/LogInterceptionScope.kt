/*
 * Registers the interceptor with Zoop when constructed and removes it on close, so the interceptor
 * is active only for the scope's lifetime.
 */
package com.welvetix.desktop.server.log

import com.welvetix.pos.Zoop
import com.welvetix.pos.service.log.LogService

class LogInterceptionScope(
    private val interceptor: LogService.Interceptor
) : AutoCloseable {
    init {
        Zoop.addLogInterceptor(interceptor)
    }

    override fun close() {
        Zoop.removeLogInterceptor(interceptor)
    }
}
