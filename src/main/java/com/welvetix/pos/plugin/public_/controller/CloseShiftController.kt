/*
 * Closes a shift for one terminal. The request supplies the callback, the serial number and the
 * ClosedShiftsReportData, and the report service opened on the database for that serial records
 * the closure. The callback gets true only after closeShift returns; an exception from closeShift
 * propagates out of handle instead of reaching the callback.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.extension.suitableCallback
import com.welvetix.pos.extension.suitableClosedShiftsReportData
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class CloseShiftController(
    private val logService: LogService,
    private val reportService: ReportService,
    private val database: Database,
    private val configurationService: ConfigurationService,
    ) : Controller {

    private lateinit var callback: CallbackCallable
    private lateinit var data: ClosedShiftsReportData
    private lateinit var serialNumber: String

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()
        serialNumber = request.suitableSerialNumber().takeIf { it.isNotEmpty() } ?: configurationService.session.terminal
        data = request.suitableClosedShiftsReportData()

        // This local hides the constructor field, so the following lines use the service opened
        // for this database and serial number.
        val reportService = reportService.open(database, serialNumber)
        reportService.closeShift(data)
        callback.success(true)
    }
}
