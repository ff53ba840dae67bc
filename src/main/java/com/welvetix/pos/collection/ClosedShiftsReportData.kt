/*
 * Holds a closed-shifts report: issuer details, date and time range, per-transaction rows and a
 * summary.
 */
package com.welvetix.pos.collection

/**
 * Only summary is required, and transactions defaults to null when omitted.
 */
data class ClosedShiftsReportData(
    val issueDate: String?,
    val sellerName: String?,
    val documentType: String?,
    val document: String?,
    val serialNumber: String?,
    val fromDate: String?,
    val toDate: String?,
    val fromTime: String?,
    val toTime: String?,
    val transactionData: List<ClosedShiftsReportTransactionData>?,
    val summary: ClosedShiftsReportSummary,
    val transactions: List<TransactionData>? = null
)
