/*
 * Returns the latest transaction of one terminal as a LastReceiptResponse. handle sets the
 * callback and serial number and logs the request, then processRequest opens the report service on
 * the database and fetches the newest transaction.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.extension.suitableCallback
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.public_.requestBuilder.LastReceiptResponse
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class LastReceiptController(
    private val logService: LogService,
    private val reportService: ReportService,
    private val database: Database,
    private val configurationService: ConfigurationService
) : Controller {

    private lateinit var callback: CallbackCallable
    private lateinit var serialNumber: String

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()
        // Empty serial numbers fall back to the terminal in the current session.
        serialNumber = request.suitableSerialNumber().takeIf { it.isNotEmpty() } ?: configurationService.session.terminal

        logService.log("ZoopFoundationPlugin", "Processing last receipt")
        processRequest()
    }

    private fun processRequest() {
        val reportService = reportService.open(database, serialNumber)
        // A missing transaction is thrown rather than passed to callback.fail, so it leaves handle
        // as an exception and success is never called.
        val lastTransaction = reportService.latestTransaction ?: throw ZoopException("No transaction found")
        callback.success(LastReceiptResponse(lastTransaction))
    }
}
