/*
 * One consolidated-report row: brand, status, payment type, total value and transaction count, all
 * nullable.
 */
package com.welvetix.pos.collection

data class ConsolidatedReportTransactionData(
    val brand: String?,
    val status: String?,
    val paymentType: Int?,
    val totalValue: Int?,
    val totalTransactions: Int?,

    )
