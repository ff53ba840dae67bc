/*
 * Stores a finished shift's transactions as closed-shift rows and later rebuilds a report filter
 * from a stored shift's period. closeCurrentShift writes each transaction with the same new shift
 * id and with start and end stamps stored as date, a space, then the HH:mm time.
 * getClosedShiftFilter splits those stamps on the space to get the date and time back.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.entity.ClosedShiftsEntity
import com.welvetix.pos.service.datastore.Database

fun closeCurrentShift(database: Database, data: ClosedShiftsReportData?, terminal: String) {
    if (data == null) {
        return
    }

    // The new shift id continues from the last one stored for this terminal
    val lastShiftId = database.statement.retrieveLastShiftId(terminal) ?: -1

    // Every row shares lastShiftId + 1: with no earlier shift the fallback -1 gives 0, and a last
    // id of 4 gives 5; null transactions insert nothing.
    data.transactions?.forEach {
        database.statement.insertClosedShift(
            ClosedShiftsEntity(
                value = it.value,
                paymentType = it.paymentType,
                installmentPayment = it.installments,
                brand = it.brand,
                date = it.date,
                hour = it.hour,
                status = it.status,
                shiftId = lastShiftId + 1,
                shiftClosingDateAndTime = data.toDate?.formatDateToDb() + " " + data.toTime,
                shiftClosingFromDateAndTime = data.fromDate?.formatDateToDb() + " " + data.fromTime,
                serialNumber = terminal
            )
        )
    }
}

fun getClosedShiftFilter(database: Database, shiftId: Int): ReportFilter {
    val toDateAndTime = database.statement.retrieveShiftDateAndTime(shiftId)
    val fromDateAndTime = database.statement.retrieveShiftFromDateAndTime(shiftId)
    // Index 0 is the date and index 1 the time, matching the "date time" layout written by
    // closeCurrentShift.
    val toDateAndTimeSplit = toDateAndTime?.split(" ")
    val fromDateAndTimeSplit = fromDateAndTime?.split(" ")
    // The shift must have both stamps stored: missing times make the non-null assertions throw,
    // while missing dates just leave the dates null.
    return ReportFilter(
        fromDate = fromDateAndTimeSplit?.get(0)?.formatDateFromDb()
            ?.getDateParameters(),
        fromTime = fromDateAndTimeSplit?.get(1)?.getTimeParameters()!!,
        toDate = toDateAndTimeSplit?.get(0)?.formatDateFromDb()
            ?.getDateParameters(),
        toTime = toDateAndTimeSplit?.get(1)?.getTimeParameters()!!
    )
}
