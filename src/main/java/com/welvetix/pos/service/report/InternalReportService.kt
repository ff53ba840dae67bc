/*
 * Implements ReportService by opening a ReportContext bound to the given database and serial
 * number.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.service.datastore.Database

class InternalReportService : ReportService {

    override fun open(database: Database, serialNumber: String): ReportContext {
        return ReportContext(database, serialNumber)
    }
}
