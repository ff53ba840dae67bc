/*
 * Extracts required values from a Request through each request field's GETTER and turns absent or
 * malformed values into ZoopException, so callers receive either a non-null value or a failure.
 * The serial number is handled differently: an empty one is returned as is, while a non-empty one
 * must pass length and pattern checks.
 */
package com.welvetix.pos.extension

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.plugin.public_.requestBuilder.ClosedShiftsDataRequestField
import com.welvetix.pos.plugin.public_.requestBuilder.ReportFilterRequestField
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.ReceiptTypeRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request
import kotlin.text.RegexOption

/**
 * A length over 20 fails here with its own message. Shorter non-empty values still reach the
 * regex, which rejects them because it demands exactly 20 characters.
 */
internal fun Request.suitableSerialNumber(): String {
    val serialNumber = SerialNumberRequestField.GETTER.serialNumber(this)
    if (serialNumber.length > 20) {
        throw ZoopException("max serialNumber length is 20")
    }
    return if (serialNumber.isEmpty()) {
        ""
    } else {
        validateSerial(serialNumber)
    }
}

// Serial must be exactly 20 chars: a 1-5 letter prefix, a dash, then alphanumerics
private fun validateSerial(serialNumber: String): String {
    val regex = "^(?=.{20}$)[a-z]{1,5}-[a-zA-Z0-9]{1,18}$".toRegex(RegexOption.IGNORE_CASE)
    // Because the pattern is anchored, find returns the whole input when it matches. With
    // IGNORE_CASE the prefix also accepts uppercase, so ABCDE-1234567890ABCD passes.
    return regex.find(serialNumber)?.value ?: throw ZoopException("invalid serial")
}

internal fun Request.suitableCallback(): CallbackCallable {
    return CallbackRequestField.GETTER.callback(this) ?: throw ZoopException("No callback provided")
}

internal fun Request.suitableReceiptType(): ReceiptType {
    return ReceiptTypeRequestField.GETTER.receiptType(this) ?: throw ZoopException("No reportType provided")
}

internal fun Request.suitableReportFilter(): ReportFilter {
    return ReportFilterRequestField.GETTER.reportFilter(this)
        ?: throw ZoopException("No reportFilter provided")
}

internal fun Request.suitableClosedShiftsReportData(): ClosedShiftsReportData {
    return ClosedShiftsDataRequestField.GETTER.closedShiftsReportData(this)
        ?: throw ZoopException("No closedShiftsReportData provided")
}
