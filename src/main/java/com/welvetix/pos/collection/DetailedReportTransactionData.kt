/*
 * One detailed-report transaction entry; every field is nullable, including the linked
 * TransactionData.
 */
package com.welvetix.pos.collection

data class DetailedReportTransactionData(
    val paymentType: Int?,
    val installments: Int?,
    val amount: Int?,
    val date: String?,
    val time: String?,
    val brand: String?,
    val transactionData: TransactionData?
)
