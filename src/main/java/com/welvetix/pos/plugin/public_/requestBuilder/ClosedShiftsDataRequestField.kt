/*
 * Lets a builder store closed-shift report data and lets code holding the built Request read it
 * back, with the setter and the static reader sharing one key.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ClosedShiftsDataRequestField<T> : Builder {
    fun closedShiftsReportData(value: ClosedShiftsReportData): T {
        fields[CLOSED_SHIFTS_REPORT_DATA_REQUEST_FIELD] = value
        // The cast is unchecked, so T must be the implementing builder itself for chained calls to
        // keep their type.
        return this as T
    }

    companion object GETTER {
        const val CLOSED_SHIFTS_REPORT_DATA_REQUEST_FIELD = "closedShiftsData"

        @JvmStatic
        fun closedShiftsReportData(request: Request): ClosedShiftsReportData? =
            request.opt(CLOSED_SHIFTS_REPORT_DATA_REQUEST_FIELD, null)
    }
}
