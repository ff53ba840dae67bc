/*
 * Builds report data for one serial number from the database. selectReport resolves a ReportFilter
 * into a concrete period and runs the consolidated, detailed or unsuccessful-transactions
 * generator. selectShiftReport builds a shift-closing report, either for a stored shift id or for
 * the open shift that runs from the last closing, or the first transaction, until now.
 * Transactions are fetched by the status strings "approved" and "canceled" and passed to the
 * generators together with the latest transaction and today's date. The only state is the database
 * and the serial number, so calls need no particular order.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.report.generator.generateCloseShiftReport
import com.welvetix.pos.service.report.generator.generateConsolidatedReport
import com.welvetix.pos.service.report.generator.generateDetailedReport
import com.welvetix.pos.service.report.generator.generateUnsuccessfulTransactionsReport

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

class ReportContext(private val database: Database, private val serialNumber: String) {

    /**
     * Pairs a shift summary text with the shift id it was read for.
     */
    data class ClosedShifts(val title: String, val index: Int)

    fun selectReport(type: ReceiptType, filter: ReportFilter): ReportData? {
        /**
         * The resolved filter shadows the parameter, so everything below uses the concrete period
         * instead of the caller's threshold.
         */
        val filter = generateFilter(filter)
        /**
         * Queries only when called, so each branch fetches just the statuses it uses; the
         * unsuccessful-transactions branch calls it for none.
         */
        val getTransactions: (String) -> List<TransactionData> = { status ->
            getTransactionsInPeriodByStatus(database, filter, serialNumber, status)
        }
        val genericTransaction = database.statement.retrieveLatestTransaction(serialNumber)
        /**
         * Today's date in display form, in the device's current time zone, passed to each
         * generator as its issue date.
         */
        val dateNow =
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.formatDate(false)
        /**
         * Any other ReceiptType gives null instead of a report.
         */
        return when (type) {
            ReceiptType.CONSOLIDATED_REPORT -> ReportData(
                consolidatedReportData = generateConsolidatedReport(
                    approvedTransactions = getTransactions("approved"),
                    canceledTransactions = getTransactions("canceled"),
                    genericTransaction = genericTransaction,
                    reportFilter = filter,
                    issueDate = dateNow,
                    serialNumber = serialNumber
                )
            )

            ReceiptType.DETAILED_REPORT -> ReportData(
                detailedReportData = generateDetailedReport(
                    approvedTransactions = getTransactions("approved"),
                    canceledTransactions = getTransactions("canceled"),
                    genericTransaction = genericTransaction,
                    filter = filter,
                    formattedToday = dateNow,
                    serialNumber = serialNumber
                )
            )

            ReceiptType.UNSUCCESSFUL_TRANSACTION_REPORT -> ReportData(
                unsuccessfulTransactionsReportData = generateUnsuccessfulTransactionsReport(
                    transactions = getUnsuccessfulTransactionsInPeriod(
                        database, filter, serialNumber
                    ),
                    genericTransaction = genericTransaction,
                    filter = filter,
                    formattedToday = dateNow,
                    serialNumber = serialNumber
                )
            )

            else -> null
        }
    }

    /**
     * A null shiftId selects the shift that is still open. Otherwise the stored shift's
     * transactions are loaded by its id, and its period comes from getClosedShiftFilter.
     */
    fun selectShiftReport(shiftId: Int? = null): ReportData? {
        if (shiftId == null) {
            return this.getCurrentShift()
        }
        val approvedTransactions = database.statement.retrieveTransactionsListByFilter(
            "approved",
            shiftId,
            serialNumber
        )
        val cancelledTransactions = database.statement.retrieveTransactionsListByFilter(
            "canceled",
            shiftId,
            serialNumber
        )
        val genericTransaction = database.statement.retrieveLatestTransaction(serialNumber)
        val dateNow =
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.formatDate(false)
        val filter = getClosedShiftFilter(database, shiftId)
        return ReportData(
            closedShiftsReportData = generateCloseShiftReport(
                approvedTransactions = approvedTransactions,
                canceledTransactions = cancelledTransactions,
                genericTransaction = genericTransaction,
                issueDate = dateNow,
                serialNumber = serialNumber,
                filter = filter
            )
        )
    }

    /**
     * Hands closing to closeCurrentShift together with this context's database and serial number.
     */
    fun closeShift(data: ClosedShiftsReportData) {
        closeCurrentShift(database, data, serialNumber)
    }

    /**
     * Counts down from the last shift id to 0, so the list is newest first, and queries a summary
     * for every id in that range. For example, a last id of 2 gives entries for 2, 1 and 0. When
     * no shift id is stored, the list is empty.
     */
    fun getClosedShifts(): List<ClosedShifts> {
        val lastShiftId = database.statement.retrieveLastShiftId(serialNumber)
        val savedShifts = mutableListOf<ClosedShifts>()
        if (lastShiftId != null) {
            for (i in lastShiftId downTo 0) {
                database.statement.retrieveShiftSummary(i).let {
                    savedShifts.add(ClosedShifts(it, i))
                }
            }
        }
        return savedShifts
    }

    /**
     * Queried again on each access; the value is not cached.
     */
    val latestTransaction get() = database.statement.retrieveLatestTransaction(serialNumber)

    /**
     * The open shift runs from the last shift closing timestamp, or from the first transaction if
     * no shift was ever closed, up to the current minute. Returns null when neither timestamp
     * exists.
     */
    private fun getCurrentShift(): ReportData? {
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val dateToday = today.date.formatDate(false).getDateParameters()
        val hourToday = today.formatTime().getTimeParameters()
        var lastShiftTime = database.statement.retrieveLastShiftDateAndTime()
        if (lastShiftTime.isNullOrEmpty()) {
            lastShiftTime = database.statement.retrieveFirstTransactionDateTime()
        }
        if (lastShiftTime.isNullOrEmpty()) return null
        // Expects a date and a time separated by one space, with the date in either form and the
        // time as HH:mm. A missing time part throws an index exception.
        val splitDateAndTime = lastShiftTime.split(" ")
        val dateInit = splitDateAndTime[0].formatDateFromDb().getDateParameters()
        val hourInit = splitDateAndTime[1].getTimeParameters()
        val filter = ReportFilter(
            fromDate = dateInit,
            fromTime = hourInit,
            toDate = dateToday,
            toTime = hourToday
        )
        val approvedTransactions =
            getTransactionsInPeriodByStatus(
                database,
                filter,
                serialNumber,
                "approved"
            )
        val cancelledTransactions =
            getTransactionsInPeriodByStatus(
                database,
                filter,
                serialNumber,
                "canceled"
            )
        val genericTransaction = database.statement.retrieveLatestTransaction(serialNumber)
        // Here the issue date comes from DateParameters.toString, which gives the same dd/MM/year form
        // that selectShiftReport gets from formatDate(false).
        return ReportData(
            closedShiftsReportData = generateCloseShiftReport(
                approvedTransactions = approvedTransactions,
                canceledTransactions = cancelledTransactions,
                genericTransaction = genericTransaction,
                issueDate = dateToday.toString(),
                serialNumber = serialNumber,
                filter = filter
            )
        )
    }

    /**
     * Resolves a filter into explicit dates. CUSTOM copies the caller's dates and times with the
     * threshold cleared. A preset threshold gives a single whole day, from 00:00 to 23:59, offset
     * from today. A caller-supplied fromDate takes precedence over any preset.
     */
    private fun generateFilter(filter: ReportFilter): ReportFilter {
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        return if (filter.threshold == ReportThreshold.CUSTOM) {
            ReportFilter(
                threshold = null,
                fromDate = filter.fromDate,
                fromTime = filter.fromTime,
                toDate = filter.toDate,
                toTime = filter.toTime
            )
        } else {
            // For example, YESTERDAY gives an offset of -1, so the report covers the day before
            // today in the device's time zone.
            val offset = when (filter.threshold) {
                ReportThreshold.TODAY -> 0L
                ReportThreshold.YESTERDAY -> -1L
                ReportThreshold.DAY_BEFORE_YESTERDAY -> -2L
                else -> 0L
            }
            // The date is formatted to database form and parsed back, which getDateParameters
            // accepts. With no threshold, fromDate is reused; if that is also null, the new filter
            // has null dates.
            val reportDate = if (filter.threshold != null) {
                today.plus(offset, DateTimeUnit.DAY).formatDate(true).getDateParameters()
            } else {
                filter.fromDate
            }
            // When fromDate is already set, the filter is returned unchanged, keeping its own
            // threshold and times even when a preset threshold was given.
            if (filter.fromDate != null)
                filter
            else
                ReportFilter(
                    fromDate = reportDate,
                    fromTime = TimeParameters(0, 0),
                    toDate = reportDate,
                    toTime = TimeParameters(23, 59)
                )
        }
    }
}
