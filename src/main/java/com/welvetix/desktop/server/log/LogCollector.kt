/*
 * Defines a sink that takes log entries one at a time or in bulk and exposes them.
 */
package com.welvetix.desktop.server.log

interface LogCollector {
    val entries: List<LogEntry>

    fun add(entry: LogEntry)

    fun add(iterable: Iterable<LogEntry>)
}
