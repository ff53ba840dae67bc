/*
 * Builds the closed-shift report from approved and canceled transaction lists, a sample
 * transaction that supplies seller identity, an issue date, the terminal serial number and the
 * filter. generateCloseShiftReport returns null when there is nothing to report. Otherwise it
 * fills the header from the sample and the filter, then calls three private helpers: rows per
 * payment type and brand, value and count totals, and one combined list of every transaction. Each
 * helper keeps approved entries before canceled ones.
 */
package com.welvetix.pos.service.report.generator

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ClosedShiftsReportSummary
import com.welvetix.pos.collection.ClosedShiftsReportTransactionData
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.report.ReportFilter

internal fun generateCloseShiftReport(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>,
    genericTransaction: TransactionData?,
    issueDate: String,
    serialNumber: String,
    filter: ReportFilter
): ClosedShiftsReportData? {
    // A shift with only canceled transactions still yields a report. A missing sample transaction
    // always yields null.
    if ((approvedTransactions.isEmpty() && canceledTransactions.isEmpty()) || genericTransaction == null ) {
        return null
    }

    // The issue time is the filter's end time, not the clock, so the header shows the given date
    // followed by toTime. Filter fields use toString, so a null one appears as the text null
    // instead of throwing.
    return ClosedShiftsReportData(
        issueDate = "$issueDate ${filter.toTime}",
        sellerName = genericTransaction.sellerName,
        documentType = genericTransaction.documentType,
        document = genericTransaction.document,
        serialNumber = serialNumber,
        fromDate = filter.fromDate.toString(),
        toDate = filter.toDate.toString(),
        fromTime = filter.fromTime.toString(),
        toTime = filter.toTime.toString(),
        transactionData = getClosedShiftReportTransactionData(
            approvedTransactions = approvedTransactions,
            canceledTransactions = canceledTransactions
        ),
        summary = getClosedShiftReportSummary(
            approvedTransactions = approvedTransactions,
            canceledTransactions = canceledTransactions
        ),
        transactions = getAllTransactions(
            approvedTransactions = approvedTransactions,
            canceledTransactions = canceledTransactions
        )
    )
}

/**
 * Emits one row per group keyed by the MapBrandPaymentType built from paymentType and brand.
 * groupBy keeps keys in first-appearance order, so all approved groups come first in that order,
 * then all canceled groups.
 */
private fun getClosedShiftReportTransactionData(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>
): List<ClosedShiftsReportTransactionData> {
    val listOfClosedShiftsReportTransactionData = mutableListOf<ClosedShiftsReportTransactionData>()

    // Each list is grouped on its own, so an approved group and a canceled group with the same key
    // become two separate rows.
    with(listOf(approvedTransactions, canceledTransactions)) {
        forEach { transactionList ->
            transactionList
                .groupBy {
                    MapBrandPaymentType(
                        paymentType = it.paymentType,
                        brand = it.brand
                    )
                }
                .forEach { groupedTransactions ->
                    var totalAmount = 0
                    var count = 0
                    var brand = ""
                    var paymentType = 0
                    var status = ""
                    var installments = 0
                    var value = 0
                    var date = ""
                    var time = ""

                    // Only totalAmount accumulates. Every other field is overwritten on each pass,
                    // so the row keeps the last transaction's brand, status, installments, date,
                    // hour and single value. Groups from groupBy are never empty, so the loop
                    // always runs; a null paymentType becomes -1 and other nulls become 0 or empty
                    // text. Example: values 100 and 250 give totalAmount 350, value 250 and count
                    // 2.
                    groupedTransactions.value.forEach { transaction ->
                        totalAmount = totalAmount.plus(transaction.value ?: 0)
                        count = groupedTransactions.value.size
                        brand = transaction.brand ?: ""
                        paymentType = transaction.paymentType ?: -1
                        status = transaction.status ?: ""
                        installments = transaction.installments ?: 0
                        value = transaction.value ?: 0
                        date = transaction.date ?: ""
                        time = transaction.hour ?: ""
                    }

                    // value receives the last transaction's own value, not the group total.
                    listOfClosedShiftsReportTransactionData.add(
                        ClosedShiftsReportTransactionData(
                            status = status,
                            brand = brand,
                            value = value,
                            installments = installments,
                            date = date,
                            time = time,
                            paymentType = paymentType,
                            sumAmount = totalAmount,
                            transactionsAmount = count
                        )
                    )
                }
        }
    }

    return listOfClosedShiftsReportTransactionData
}

private fun getClosedShiftReportSummary(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>
): ClosedShiftsReportSummary {
    // The lambda counts a null value as 0. reduce throws on an empty list, which is why each sum
    // is guarded by isNotEmpty and falls back to 0. Example: approved values 100, null, 50 sum to
    // 150, while the count stays 3 because it is the list size.
    val totalCanceled = canceledTransactions.map { it.value }
    val totalApproved = approvedTransactions.map { it.value }
    return ClosedShiftsReportSummary(
        totalApproved = if (totalApproved.isNotEmpty()) totalApproved.reduce {  acc, number ->
            (acc ?: 0) + (number ?: 0)
        } else 0,
        totalCanceled = if (totalCanceled.isNotEmpty()) totalCanceled.reduce {  acc, number ->
            (acc ?: 0) + (number ?: 0)
        } else 0,
        totalTransactionsApproved = approvedTransactions.size,
        totalTransactionsCanceled = canceledTransactions.size
    )
}

private fun getAllTransactions(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>
): List<TransactionData> {
    // Builds a fresh list, approved then canceled, and leaves both inputs unchanged.
    val transactions = mutableListOf<TransactionData>()
    transactions.addAll(approvedTransactions)
    transactions.addAll(canceledTransactions)
    return transactions
}
