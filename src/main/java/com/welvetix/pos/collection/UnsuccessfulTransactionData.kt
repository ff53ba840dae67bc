/*
 * One row of the unsuccessful transactions report: a failed or aborted transaction with its value,
 * payment type, installments, date, hour, status, cause and terminal serial number.
 */
package com.welvetix.pos.collection

data class UnsuccessfulTransactionData(
    val value: Int,
    val paymentType: Int,
    val installments: Int,
    val date: String,
    val hour: String,
    val status: String,
    val cause: String,
    val serialNumber: String
)
