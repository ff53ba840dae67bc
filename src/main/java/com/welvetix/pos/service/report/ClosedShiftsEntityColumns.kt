/*
 * Holds the string keys for the columns of a closed-shift record, covering its id, date and hour,
 * serial number, status, payment details, value, closing timestamps and shift id. Since these are
 * const vals, Kotlin inlines each value wherever it is used at compile time.
 */
package com.welvetix.pos.service.report

object ClosedShiftsEntityColumns {
    const val ID = "id"
    const val DATE_ID = "date"
    const val HOUR_ID = "hour"
    const val SERIAL_NUMBER_ID = "serialNumber"
    const val STATUS_ID = "status"
    const val BRAND_ID = "brand"
    const val PAYMENT_TYPE_ID = "paymentType"
    const val INSTALLMENT_PAYMENT_ID = "installmentPayment"
    const val VALUE_ID = "value"
    const val SHIFT_CLOSING_DATE_AND_TIME_ID = "shiftClosingDateAndTime"
    const val SHIFT_CLOSING_FROM_DATE_AND_TIME_ID = "shiftClosingFromDateAndTime"
    const val SHIFT_ID = "shiftId"
}
