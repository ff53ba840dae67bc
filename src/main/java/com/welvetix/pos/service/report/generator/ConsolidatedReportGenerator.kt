/*
 * Builds the consolidated report: per payment-type-and-brand totals tagged approved or canceled,
 * overall values and counts, and header fields taken from a sample transaction and the filter.
 * generateConsolidatedReport returns null when there is nothing to report; otherwise it combines
 * getTransactionsByBrand and getSummary. Its issue time is read from the system clock in the
 * device's default time zone at call time.
 */
package com.welvetix.pos.service.report.generator

import com.welvetix.pos.collection.ConsolidatedReportData
import com.welvetix.pos.collection.ConsolidatedReportSummary
import com.welvetix.pos.collection.ConsolidatedReportTransactionData
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.formatTime

import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal fun generateConsolidatedReport(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>,
    genericTransaction: TransactionData?,
    reportFilter: ReportFilter,
    issueDate: String,
    serialNumber: String,
): ConsolidatedReportData? {
    // A canceled-only input still produces a report. Without a sample transaction the result is
    // always null.
    if ((approvedTransactions.isEmpty() && canceledTransactions.isEmpty()) || genericTransaction == null) {
        return null
    }

    // The caller's issueDate is paired with the current local time, formatted by formatTime, not
    // with the filter's end time.
    val currentTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

    // Filter dates and times use toString, so a null one shows as the text null.
    return ConsolidatedReportData(
        issueDate = "$issueDate ${currentTime.formatTime()}",
        sellerName = genericTransaction.sellerName,
        document = genericTransaction.document,
        fromDate = reportFilter.fromDate.toString(),
        fromTime = reportFilter.fromTime.toString(),
        toDate = reportFilter.toDate.toString(),
        toTime = reportFilter.toTime.toString(),
        transactionData = getTransactionsByBrand(
            approvedTransactions = approvedTransactions,
            canceledTransactions = canceledTransactions
        ),
        summary = getSummary(
            approvedTransactions = approvedTransactions,
            canceledTransactions = canceledTransactions
        ),
        serialNumber = serialNumber,
        documentType = genericTransaction.documentType
    )
}

private fun getSummary(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>
): ConsolidatedReportSummary {
    // Each transaction adds its value, with null counted as 0, and adds one to its count, so the
    // counts equal the list sizes. Empty lists give zero totals. Example: approved 100 and 200
    // with canceled 50 gives 300 over 2 and 50 over 1.
    var totalApprovedValue = 0
    var totalApprovedQtd = 0
    var totalCanceledValue = 0
    var totalCanceledQtd = 0

    approvedTransactions.forEach {
        totalApprovedValue = totalApprovedValue.plus(it.value ?: 0)
        totalApprovedQtd += 1
    }

    canceledTransactions.forEach {
        totalCanceledValue = totalCanceledValue.plus(it.value ?: 0)
        totalCanceledQtd += 1
    }

    return ConsolidatedReportSummary(
        totalApproved = totalApprovedValue,
        totalCanceled = totalCanceledValue,
        totalTransactionsApproved = totalApprovedQtd,
        totalTransactionsCanceled = totalCanceledQtd
    )
}

/**
 * Approved groups are added before canceled ones, each set in groupBy's first-appearance order.
 * Status is fixed per list as "approved" or "canceled" and is never read from the transactions.
 */
private fun getTransactionsByBrand(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>
): List<ConsolidatedReportTransactionData> {
    val listOfConsolidatedReportTransactionData = mutableListOf<ConsolidatedReportTransactionData>()

    approvedTransactions.groupBy {
        MapBrandPaymentType(
            paymentType = it.paymentType,
            brand = it.brand
        )
    }
        .forEach { (_, group) ->
            var totalApprovedValue = 0
            var approvedTransactionsQtd = 0
            var brand = ""
            var paymentType = -1

            // Only the value total accumulates. brand and paymentType come from the group's last
            // element, with null becoming empty text and -1, and the count is the group size.
            // Example: values 300 and null give totalValue 300 and totalTransactions 2.
            group.forEach { transactionData ->
                totalApprovedValue = totalApprovedValue.plus(transactionData.value ?: 0)
                approvedTransactionsQtd = group.size
                brand = transactionData.brand ?: ""
                paymentType = transactionData.paymentType ?: -1
            }

            listOfConsolidatedReportTransactionData.add(
                ConsolidatedReportTransactionData(
                    brand = brand,
                    status = "approved",
                    paymentType = paymentType,
                    totalValue = totalApprovedValue,
                    totalTransactions = approvedTransactionsQtd
                )
            )
        }

    canceledTransactions.groupBy {
        MapBrandPaymentType(
            paymentType = it.paymentType,
            brand = it.brand
        )
    }
        .forEach { (_, group) ->
            var totalCanceledValue = 0
            var canceledTransactionsQtd = 0
            var brand = ""
            var paymentType = -1

            // This loop mirrors the approved one. A canceled group with the same key as an
            // approved group becomes its own row.
            group.forEach { transactionData ->
                totalCanceledValue = totalCanceledValue.plus(transactionData.value ?: 0)
                canceledTransactionsQtd = group.size
                brand = transactionData.brand ?: ""
                paymentType = transactionData.paymentType ?: -1
            }

            listOfConsolidatedReportTransactionData.add(
                ConsolidatedReportTransactionData(
                    brand = brand,
                    status = "canceled",
                    paymentType = paymentType,
                    totalValue = totalCanceledValue,
                    totalTransactions = canceledTransactionsQtd
                )
            )
        }


    // The list holds at least one row, because generateConsolidatedReport returns null before
    // reaching here when both lists are empty.
    return listOfConsolidatedReportTransactionData
}
