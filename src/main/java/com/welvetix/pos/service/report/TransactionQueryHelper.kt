/*
 * Bridges report and cancellation logic to the database's statement layer for one terminal. Both
 * period queries turn the filter's start and end dates and times into "date time" strings and pass
 * them, with the terminal as serial number, to the matching retrieve call. Cancellation first asks
 * the statement layer to cancel, and when that reports no success it writes the transaction as a
 * new row tagged with the terminal.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.service.datastore.Database

internal fun getTransactionsInPeriodByStatus(
    database: Database,
    filter: ReportFilter,
    terminal: String,
    status: String
): List<TransactionData> {
    // Each bound is the database-formatted date, a space, then the filter's time as text. fromDate
    // and toDate must be set, because the !! throws NullPointerException when either is null.
    val initialDateTime = "${formatDateToDb(filter.fromDate!!.toString())} ${filter.fromTime}"
    val finalDateTime = "${formatDateToDb(filter.toDate!!.toString())} ${filter.toTime}"

    // The terminal goes in as serialNumber alongside the two text bounds and the requested status.
    return database.statement.retrieveTransactionsByStatus(
        initialDateTime = initialDateTime,
        finalDateTime = finalDateTime,
        status = status,
        serialNumber = terminal
    )
}

internal fun getUnsuccessfulTransactionsInPeriod(
    database: Database,
    filter: ReportFilter,
    terminal: String,
): List<UnsuccessfulTransactionEntity> {
    // The bounds are built the same way as in the status query, with the same need for both dates
    // to be non-null.
    val initialDateTime = "${formatDateToDb(filter.fromDate!!.toString())} ${filter.fromTime}"
    val finalDateTime = "${formatDateToDb(filter.toDate!!.toString())} ${filter.toTime}"

    return database.statement.retrieveUnsuccessfulTransactions(
        initialDateTime = initialDateTime,
        finalDateTime = finalDateTime,
        serialNumber = terminal
    )
}

internal fun cancelTransactionOnDb(
    database: Database,
    transactionData: TransactionData,
    terminal: String
): CancelledTransaction? {
    // The result carries a success flag plus transaction data. That data, not the argument, goes
    // into the returned CancelledTransaction.
    val cancelTransactionResult = database.statement.cancelTransactionOnDb(
        transactionData = transactionData
    )
    if (cancelTransactionResult.result) {
        return CancelledTransaction(
            success = true,
            transactionData = cancelTransactionResult.transactionData
        )
    }

    // The cancellation did not apply: store the transaction as a new entry
    database.statement.insertTransaction(
        TransactionEntity(
            transactionId = null,
            co_value = transactionData.value,
            co_paymentType = transactionData.paymentType,
            co_installments = transactionData.installments,
            co_documentType = transactionData.documentType,
            co_brand = transactionData.brand,
            co_acquiring = transactionData.acquiring,
            co_pan = transactionData.pan,
            co_autoCode = transactionData.autoCode,
            co_address = transactionData.address,
            co_document = transactionData.document,
            co_nsu = transactionData.nsu,
            co_sellerName = transactionData.sellerName,
            co_date = transactionData.date,
            co_hour = transactionData.hour,
            co_cv = transactionData.cv,
            co_arqc = transactionData.arqc,
            co_aid = transactionData.aid,
            co_status = transactionData.status,
            co_customerReceipt = transactionData.customerReceipt,
            co_sellerReceipt = transactionData.sellerReceipt,
            co_approvalMessage = transactionData.approvalMessage,
            co_aidLabel = transactionData.aidLabel,
            co_transactionId = transactionData.transactionId,
            serialNumber = terminal,
            receiptId = transactionData.receiptId,
            co_pixId = transactionData.pixId,
            co_cardFingerPrint = transactionData.cardFingerprint
        )
    )

    // Null comes back only after the insert above has run. So a null result means no cancellation
    // applied, yet the transaction was still stored. The new entity's transactionId is null, while
    // co_transactionId keeps the transaction's own id.
    return null
}
