/*
 * Holds a detailed report: a header identifying the seller and serial number, a date and time
 * range, approved and canceled totals, and matching transaction lists. Every field is nullable.
 */
package com.welvetix.pos.collection

data class DetailedReportData(
    val issueDate: String?,
    val sellerName: String?,
    val documentType: String?,
    val document: String?,
    val serialNumber: String?,
    val fromDate: String?,
    val toDate: String?,
    val fromTime: String?,
    val toTime: String?,
    val totalApproved: Int?,
    val totalCanceled: Int?,
    val approvedTransactions: List<DetailedReportTransactionData>?,
    val canceledTransactions: List<DetailedReportTransactionData>?,
)
