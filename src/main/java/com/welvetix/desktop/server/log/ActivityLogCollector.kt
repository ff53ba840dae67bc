/*
 * Holds the log entries gathered for one activity, along with context fields that go with them.
 * Most fields take default values from ServerControl and the clock once, at construction time.
 * LogCollectionInterceptor feeds entries in through add, and toRecord later copies the fields and
 * entries into an ActivityLogRecord.
 */
package com.welvetix.desktop.server.log

import com.welvetix.desktop.server.ServerControl
import com.welvetix.desktop.server.type.Activity
import com.welvetix.desktop.server.type.OperationalSystem
import com.welvetix.desktop.server.type.os as systemOs
import com.welvetix.pos.type.Environment
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class ActivityLogCollector(
    val activity: Activity
) : LogCollector {
    /**
     * Stamped when the collector is created, in the system default time zone, not when entries
     * arrive.
     */
    var datetime: LocalDateTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

    /**
     * The credential defaults are read once, so later changes to ServerControl.Credentials do not
     * reach an existing collector.
     */
    var marketplaceId: String? = ServerControl.Credentials.marketplace

    var sellerId: String? = ServerControl.Credentials.seller

    var activationId: String? = ServerControl.Credentials.activationId

    var serialNumber: String? = null

    var posModel: String? = null

    var comPort: Int? = null

    var os: OperationalSystem? = systemOs

    var environment: Environment? = ServerControl.environment

    var wsPort: UShort? = ServerControl.Websocket.port

    private val _entries = mutableListOf<LogEntry>()

    /**
     * Exposes the backing list itself as read-only, so entries added later show up through a
     * reference taken earlier.
     */
    override val entries: List<LogEntry>
        get() = _entries

    override fun add(entry: LogEntry) {
        _entries.add(entry)
    }

    override fun add(iterable: Iterable<LogEntry>) {
        _entries.addAll(iterable)
    }
}
