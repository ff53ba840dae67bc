/*
 * Holds four nullable integer totals for approved and canceled entries.
 */
package com.welvetix.pos.collection

data class ConsolidatedReportSummary(
    val totalApproved: Int?,
    val totalCanceled: Int?,
    val totalTransactionsApproved: Int?,
    val totalTransactionsCanceled: Int?,
)
