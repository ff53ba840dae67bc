/*
 * Holds one closed-shift payment row, where every field except id may be null.
 */
package com.welvetix.pos.service.datastore.storage

data class PosClosedShifts(
    val id: Long,
    val value_: Long?,
    val paymentType: Long?,
    val installmentPayment: String?,
    val brand: String?,
    val date: String?,
    val hour: String?,
    val status: String?,
    val shiftId: Long?,
    val shiftClosingDateAndTime: String?,
    val shiftClosingFromDateAndTime: String?,
    val serialNumber: String?,
)
