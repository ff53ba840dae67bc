/*
 * Builds the detailed report from approved and canceled transactions. One sample transaction
 * supplies the seller and document header, the filter supplies the period, and each list is summed
 * and mapped into report rows by the two extension functions below. generateDetailedReport calls
 * each of them once per list.
 */
package com.welvetix.pos.service.report.generator

import com.welvetix.pos.collection.DetailedReportData
import com.welvetix.pos.collection.DetailedReportTransactionData
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.formatDateFromDb
import com.welvetix.pos.service.report.formatTime
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal fun generateDetailedReport(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>,
    genericTransaction: TransactionData?,
    filter: ReportFilter,
    formattedToday: String,
    serialNumber: String,
): DetailedReportData? =
    run {
        // Kotlin reads this as (both lists empty) || genericTransaction == null, so one non-empty
        // list is enough to go on, but a missing genericTransaction always yields null.
        if (approvedTransactions.isEmpty() && canceledTransactions.isEmpty() || genericTransaction == null)
            return null
        // Only the time part of this clock reading is used, taken in the device's system default
        // time zone, while the date part of issueDate comes from formattedToday.
        val currentTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

        DetailedReportData(
            issueDate = formattedToday + " " + currentTime.formatTime(),
            sellerName = genericTransaction.sellerName,
            documentType = genericTransaction.documentType,
            document = genericTransaction.document,
            serialNumber = serialNumber,
            fromDate = filter.fromDate?.toString()?.formatDateFromDb(),
            toDate = filter.toDate?.toString()?.formatDateFromDb(),
            fromTime = filter.fromTime.toString(),
            toTime = filter.toTime.toString(),
            totalApproved = approvedTransactions.getTotalAmount(),
            totalCanceled = canceledTransactions.getTotalAmount(),
            approvedTransactions = approvedTransactions.toDetailedReportTransactionData(),
            canceledTransactions = canceledTransactions.toDetailedReportTransactionData()
        )
    }

/**
 * Copies the displayed fields one to one, keeps the whole source record as transactionData, and keeps list
 * order.
 */
private fun List<TransactionData>.toDetailedReportTransactionData(): List<DetailedReportTransactionData> =
    this.map {
        DetailedReportTransactionData(
            paymentType = it.paymentType,
            installments = it.installments,
            amount = it.value,
            date = it.date,
            time = it.hour,
            brand = it.brand,
            transactionData = it
        )
    }

internal fun List<TransactionData>?.getTotalAmount(): Int {
    // A null list or a null value counts as zero, so values 1500, null and 250 fold to 1750.
    return this?.fold(0) { acc, transactionData ->
        acc + (transactionData.value ?: 0)
    } ?: 0
}
