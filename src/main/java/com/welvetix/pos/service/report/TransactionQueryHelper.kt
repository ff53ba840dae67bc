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
    val initialDateTime = "${filter.fromDate!!.toString().formatDateToDb()} ${filter.fromTime}"
    val finalDateTime = "${filter.toDate!!.toString().formatDateToDb()} ${filter.toTime}"

    // The terminal goes in as serial alongside the two text bounds and the requested status.
    return database.statement.retrieveTransactionsByStatus(
        initialDateTime = initialDateTime,
        finalDateTime = finalDateTime,
        status = status,
        serial = terminal
    )
}

internal fun getUnsuccessfulTransactionsInPeriod(
    database: Database,
    filter: ReportFilter,
    terminal: String,
): List<UnsuccessfulTransactionEntity> {
    // The bounds are built the same way as in the status query, with the same need for both dates
    // to be non-null.
    val initialDateTime = "${filter.fromDate!!.toString().formatDateToDb()} ${filter.fromTime}"
    val finalDateTime = "${filter.toDate!!.toString().formatDateToDb()} ${filter.toTime}"

    return database.statement.retrieveUnsuccessfulTransactions(
        initialDateTime = initialDateTime,
        finalDateTime = finalDateTime,
        serial = terminal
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
            result = true,
            transactionData = cancelTransactionResult.transactionData
        )
    }

    // The cancellation did not apply: store the transaction as a new entry
    database.statement.insertTransaction(
        TransactionEntity(
            id = null,
            value = transactionData.value,
            paymentType = transactionData.paymentType,
            installments = transactionData.installments,
            documentType = transactionData.documentType,
            brand = transactionData.brand,
            acquiring = transactionData.acquiring,
            pan = transactionData.pan,
            auto = transactionData.autoCode,
            address = transactionData.address,
            document = transactionData.document,
            nsu = transactionData.nsu,
            sellerName = transactionData.sellerName,
            date = transactionData.date,
            hour = transactionData.hour,
            cv = transactionData.cv,
            arqc = transactionData.arqc,
            aid = transactionData.aid,
            status = transactionData.status,
            customerReceipt = transactionData.customerReceipt,
            sellerReceipt = transactionData.sellerReceipt,
            approvalMessage = transactionData.approvalMessage,
            aidLabel = transactionData.aidLabel,
            transactionId = transactionData.transactionId,
            serialNumber = terminal,
            canceledDate = null,
            canceledHour = null,
            receiptId = transactionData.receiptId,
            pixId = transactionData.pixId,
            cardFingerprint = transactionData.cardFingerprint
        )
    )

    // Null comes back only after the insert above has run. So a null result means no cancellation
    // applied, yet the transaction was still stored. The new entity's row id is null, while its
    // transactionId keeps the transaction's own id.
    return null
}
