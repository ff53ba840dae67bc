/*
 * Payment result: a transaction string and its TransactionData, usable wherever Response is
 * expected.
 */
package com.welvetix.pos.desktop.requestBuilder

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.type.Response

data class PayResponse(
    val transaction: String,
    val transactionData: TransactionData
) : Response
