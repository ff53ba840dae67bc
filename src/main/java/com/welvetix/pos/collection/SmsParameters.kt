/*
 * Pairs a non-null TransactionData with a phone number; both are required.
 */
package com.welvetix.pos.collection

data class SmsParameters(
    val transactionData: TransactionData,
    val phoneNumber: String
)
