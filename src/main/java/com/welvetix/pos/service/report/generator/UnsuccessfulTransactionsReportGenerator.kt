/*
 * Builds the report of unsuccessful transactions by splitting entities on status into failed and
 * aborted groups. Each group is summed and mapped into report rows, and a sample transaction plus
 * the filter period supply the header. The private mapper swaps missing entity fields for
 * defaults, and the getTotalAmount overload here works on entity lists.
 */
package com.welvetix.pos.service.report.generator

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.collection.UnsuccessfulTransactionData
import com.welvetix.pos.collection.UnsuccessfulTransactionsReportData
import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.formatDateFromDb
import com.welvetix.pos.service.report.formatTime
import com.welvetix.pos.type.Option
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal fun generateUnsuccessfulTransactionsReport(
    transactions: List<UnsuccessfulTransactionEntity>,
    genericTransaction: TransactionData?,
    filter: ReportFilter,
    formattedToday: String,
    serialNumber: String,
): UnsuccessfulTransactionsReportData? =
    run {
        // This checks the whole input, so a list holding only other statuses still gives a report
        // with two empty sections and zero totals.
        if (transactions.isEmpty())
            return null
        if (genericTransaction == null)
            return null
        val currentTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        // The match is exact and case-sensitive, so entries with any other status, or a null one,
        // fall into neither group.
        val failedTransactions = transactions.filter { it.status == "failed" }
        val abortedTransactions = transactions.filter { it.status == "aborted" }

        // The failed group's sum goes into totalFailed, beside the aborted group's
        // totalAborted.
        UnsuccessfulTransactionsReportData(
            issueDate = formattedToday + " " + currentTime.formatTime(),
            sellerName = genericTransaction.sellerName,
            documentType = genericTransaction.documentType,
            document = genericTransaction.document,
            serialNumber = serialNumber,
            fromDate = filter.fromDate?.toString()?.formatDateFromDb(),
            toDate = filter.toDate?.toString()?.formatDateFromDb(),
            fromTime = filter.fromTime.toString(),
            toTime = filter.toTime.toString(),
            totalFailed = failedTransactions.getTotalAmount(),
            totalAborted = abortedTransactions.getTotalAmount(),
            failedTransactions = failedTransactions.toUnsuccessfulTransactionData(),
            abortedTransactions = abortedTransactions.toUnsuccessfulTransactionData()
        )
    }

private fun List<UnsuccessfulTransactionEntity>.toUnsuccessfulTransactionData(): List<UnsuccessfulTransactionData> =
    this.map {
        // Nulls become defaults (value 0, paymentType Option.UNKNOWN.code, installments 1, and
        // empty strings for the text fields), so the rows carry no nulls.
        UnsuccessfulTransactionData(
            value = it.value ?: 0,
            paymentType = it.paymentType ?: Option.UNKNOWN.code,
            installments = it.installments ?: 1,
            date = it.date ?: "",
            hour = it.hour ?: "",
            status = it.status ?: "",
            cause = it.cause ?: "",
            serialNumber = it.serialNumber ?: "",
        )
    }

internal fun List<UnsuccessfulTransactionEntity>?.getTotalAmount(): Int {
    // This is the same fold as the TransactionData overload, picked by receiver type: a null list
    // gives 0 and a null value adds 0.
    return this?.fold(0) { acc, transactionData ->
        acc + (transactionData.value ?: 0)
    } ?: 0
}
