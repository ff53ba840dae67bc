/*
 * Pairs a cancellation result flag with the transaction it concerns, if any.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.collection.TransactionData

data class CancelledTransaction(val result: Boolean, val transactionData: TransactionData? = null)
