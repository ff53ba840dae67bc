/*
 * Pairs a transaction string with its TransactionData, implementing no Response interface.
 */
package com.welvetix.pos.desktop.requestBuilder

import com.welvetix.pos.collection.TransactionData

data class DesktopPluginPixPaymentResponse(
    val transaction: String,
    val transactionData: TransactionData
)
