/*
 * Bundles the four kinds of report output, each nullable and defaulting to null, so a caller fills
 * only the datasets it produced and readers must check each one before use.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ConsolidatedReportData
import com.welvetix.pos.collection.DetailedReportData
import com.welvetix.pos.collection.UnsuccessfulTransactionsReportData

data class ReportData(
    val consolidatedReportData: ConsolidatedReportData? = null,
    val detailedReportData: DetailedReportData? = null,
    val closedShiftsReportData: ClosedShiftsReportData? = null,
    val unsuccessfulTransactionsReportData: UnsuccessfulTransactionsReportData? = null
)
