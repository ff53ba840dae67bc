/*
 * Holds one row of closed-shifts report data as nullable fields, including value, installments,
 * payment type and sums.
 */
package com.welvetix.pos.collection

data class ClosedShiftsReportTransactionData(
    val status: String?,
    val brand: String?,
    val value: Int?,
    val installments: Int?,
    val date: String?,
    val time: String?,
    val paymentType: Int?,
    val sumAmount: Int?,
    val transactionsAmount: Int?,
)
