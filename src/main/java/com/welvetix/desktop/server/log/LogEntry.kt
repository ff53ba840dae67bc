/*
 * Holds one captured log message: its local timestamp, level, category and text.
 */
package com.welvetix.desktop.server.log

import com.welvetix.pos.type.LogLevel
import kotlinx.datetime.LocalDateTime

data class LogEntry(
    val datetime: LocalDateTime,
    val level: LogLevel,
    val category: String,
    val message: String
)
