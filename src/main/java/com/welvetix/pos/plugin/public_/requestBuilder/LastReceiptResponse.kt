/*
 * Wraps one transaction's data as the last-receipt response value.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.collection.TransactionData

data class LastReceiptResponse(val transaction: TransactionData)
