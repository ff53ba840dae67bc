/*
 * Declares a service that opens a report context over a database for one serial number.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.service.Service
import com.welvetix.pos.service.datastore.Database

interface ReportService : Service {
    fun open(database: Database, serialNumber: String): ReportContext
}
