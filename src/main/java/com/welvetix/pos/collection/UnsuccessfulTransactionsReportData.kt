/*
 * Holds a report on unsuccessful transactions: seller and device details, a date and time range,
 * and failed and aborted lists with their counts, every field nullable.
 */
package com.welvetix.pos.collection

data class UnsuccessfulTransactionsReportData(
    val issueDate: String?,
    val sellerName: String?,
    val documentType: String?,
    val document: String?,
    val serialNumber: String?,
    val fromDate: String?,
    val toDate: String?,
    val fromTime: String?,
    val toTime: String?,
    val totalFailed: Int?,
    val totalAborted: Int?,
    val failedTransactions: List<UnsuccessfulTransactionData>?,
    val abortedTransactions: List<UnsuccessfulTransactionData>?
)
