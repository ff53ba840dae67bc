/*
 * Receives log calls from LogService and adds the ones at or below a level threshold to a
 * collector. Each entry is timestamped in local time when it is received.
 */
package com.welvetix.desktop.server.log

import com.welvetix.desktop.server.ServerControl
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.LogLevel
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class LogCollectionInterceptor(private val collector: LogCollector) : LogService.Interceptor {
    /**
     * The initial threshold is read from ServerControl when the interceptor is built and can be
     * changed afterwards.
     */
    var logLevel: LogLevel = ServerControl.logLevel

    override fun onLog(level: LogLevel, category: String, message: String) {
        // Messages whose level compares greater than the threshold are dropped, and messages at
        // the threshold are kept.
        if (level > logLevel) {
            return
        }

        collector.add(
            LogEntry(
                datetime = Clock.System.now()
                    .toLocalDateTime(TimeZone.currentSystemDefault()),
                level = level,
                category = category,
                message = message
            )
        )
    }
}
