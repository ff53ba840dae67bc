/*
 * Lists the closed shifts of one terminal. handle opens the report service for the database and
 * serial number, logs each shift's index and title, and returns the list wrapped in
 * ClosedShiftsResponse through the callback.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.extension.suitableCallback
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.public_.requestBuilder.ClosedShiftsResponse
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class ClosedShiftsController(
    private val logService: LogService,
    private val reportService: ReportService,
    private val database: Database,
    private val configurationService: ConfigurationService
) : Controller {

    private lateinit var callback: CallbackCallable
    private lateinit var serialNumber: String

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()
        // An empty serial number in the request falls back to the session's terminal.
        serialNumber = request.suitableSerialNumber().takeIf { it.isNotEmpty() } ?: configurationService.session.terminal

        // Shadows the injected service with one opened for this terminal.
        val reportService = reportService.open(database, serialNumber)
        val closedShifts = reportService.getClosedShifts()
        logService.log("ZoopFoundationPlugin", "Processing closedShifts returned: ")
        // An empty list logs only the header line and still succeeds with an empty response.
        closedShifts.forEach {
            logService.log("ZoopFoundationPlugin", "index: ${it.index} with title: ${it.title}")
        }
        callback.success(ClosedShiftsResponse(closedShifts))
    }
}
