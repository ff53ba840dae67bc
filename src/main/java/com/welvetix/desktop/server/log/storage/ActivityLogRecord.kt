package com.welvetix.desktop.server.log.storage

import com.welvetix.desktop.server.log.LogEntry
import com.welvetix.desktop.server.type.Activity
import com.welvetix.desktop.server.type.OperationalSystem
import com.welvetix.pos.type.Environment
import kotlinx.datetime.LocalDateTime

/**
 * Specifies the properties necessary to represent and log a POS activity.
 *
 */
data class ActivityLogRecord(
    val activity: Activity,
    val datetime: LocalDateTime,
    val marketplaceId: String? = null,
    val sellerId: String? = null,
    val activationId: String? = null,
    val serialNumber: String? = null,
    val posModel: String? = null,
    val comPort: Int? = null,
    val os: OperationalSystem? = null,
    val environment: Environment? = null,
    val wsPort: UShort? = null,
    val logs: List<LogEntry>
)
