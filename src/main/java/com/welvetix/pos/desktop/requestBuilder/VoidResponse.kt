/*
 * Pairs a voided transaction's identifier string with its TransactionData as a Response.
 */
package com.welvetix.pos.desktop.requestBuilder

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.type.Response

data class VoidResponse(
    val transaction: String,
    val transactionData: TransactionData
): Response
