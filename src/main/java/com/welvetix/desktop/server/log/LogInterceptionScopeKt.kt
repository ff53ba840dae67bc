/*
 * Runs the block with the interceptor registered, and use unregisters it even if the block throws.
 */
package com.welvetix.desktop.server.log

import com.welvetix.pos.service.log.LogService

inline fun loggingThrough(interceptor: LogService.Interceptor, block: () -> Unit) {
    LogInterceptionScope(interceptor).use { block() }
}
