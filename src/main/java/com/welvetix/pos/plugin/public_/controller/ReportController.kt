/*
 * Builds one of several reports for a terminal and returns it as a ReportResponse through the
 * callback. handle reads into fields the receipt type, the serial number, an optional shift id
 * and, except for shift reports, a report filter. processRequest then opens the report service for
 * that terminal and picks the query by type. Missing data or an unsupported type ends in a thrown
 * ZoopException, not a callback failure.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.extension.suitableCallback
import com.welvetix.pos.extension.suitableReceiptType
import com.welvetix.pos.extension.suitableReportFilter
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.public_.requestBuilder.ReportResponse
import com.welvetix.pos.plugin.public_.requestBuilder.ShiftIdRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.report.ReportData
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class ReportController(
    private val logService: LogService,
    private val reportService: ReportService,
    private val database: Database,
    private val configurationService: ConfigurationService
) : Controller {

    private lateinit var callback: CallbackCallable
    private lateinit var reportType: ReceiptType
    private var reportFilter: ReportFilter? = null
    private var reportData: ReportData? = null
    private var shiftId: Int? = null
    private lateinit var serialNumber: String

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()
        reportType = request.suitableReceiptType()
        serialNumber = request.suitableSerialNumber().takeIf { it.isNotEmpty() } ?: configurationService.session.terminal
        // The shift id may be null; it is passed to selectShiftReport as it is.
        shiftId = ShiftIdRequestField.GETTER.shiftId(request)

        // Shift reports take no filter, so reportFilter stays null for them.
        reportFilter = if (reportType == ReceiptType.SHIFT_REPORT) null else request.suitableReportFilter()

        logService.log("ZoopFoundationPlugin", "Processing report $reportType")
        processRequest()
    }

    private fun processRequest() {
        val reportService = reportService.open(database, serialNumber)
        // The receipt type picks the query; any type other than the four listed is rejected with a
        // ZoopException.
        reportData = when(reportType) {
            ReceiptType.SHIFT_REPORT -> reportService.selectShiftReport(shiftId) ?: throw ZoopException("No shift found")
            // These three types got their filter from the request in handle, and the non-null
            // assertion below depends on that.
            ReceiptType.CONSOLIDATED_REPORT,
            ReceiptType.UNSUCCESSFUL_TRANSACTION_REPORT,
            ReceiptType.DETAILED_REPORT -> reportService.selectReport(reportType, reportFilter!!) ?: throw ZoopException("No report found")
            else -> throw ZoopException("Invalid reportType")
        }
        // The when either assigned a non-null value to reportData or threw, so the assertion holds
        // here.
        callback.success(ReportResponse(reportData!!))
    }
}
