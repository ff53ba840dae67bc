/*
 * Totals for a closed-shifts report; every count may be null.
 */
package com.welvetix.pos.collection

data class ClosedShiftsReportSummary(
    val totalApproved: Int?,
    val totalCanceled: Int?,
    val totalTransactionsApproved: Int?,
    val totalTransactionsCanceled: Int?
)
