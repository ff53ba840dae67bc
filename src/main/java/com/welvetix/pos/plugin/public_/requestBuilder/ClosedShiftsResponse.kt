/*
 * Wraps a list of closed shifts as one response value.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.service.report.ReportContext

data class ClosedShiftsResponse(
    val shiftsList: List<ReportContext.ClosedShifts>
)
