/*
 * Names the columns of unsuccessful transaction records as compile-time string constants, one per
 * column, for use in queries.
 */
package com.welvetix.pos.service.report

internal object UnsuccessfulTransactionEntityColumns {
    const val ID = "id"
    const val DATE_ID = "date"
    const val HOUR_ID = "hour"
    const val INSTALLMENTS_ID = "installments"
    const val PAYMENT_TYPE_ID = "paymentType"
    const val SERIAL_NUMBER_ID = "serialNumber"
    const val STATUS_ID = "status"
    const val CAUSE_ID = "cause"
    const val VALUE_ID = "value"
}
