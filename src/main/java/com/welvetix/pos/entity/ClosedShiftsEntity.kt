/*
 * Maps one row of the posClosedShifts table built by EntityCreation.CLOSED_SHIFTS; every property
 * is nullable and defaults to null, matching columns that all default to NULL.
 */
package com.welvetix.pos.entity

import com.welvetix.pos.service.datastore.annotation.Entity

@Entity(tableName = "posClosedShifts")
data class ClosedShiftsEntity(
    var id: Int? = null,
    var value: Int? = null,
    var paymentType: Int? = null,
    var installmentPayment: Int? = null,
    var brand: String? = null,
    var date: String? = null,
    var hour: String? = null,
    var status: String? = null,
    var shiftId: Int? = null,
    var shiftClosingDateAndTime: String? = null,
    var shiftClosingFromDateAndTime: String? = null,
    var serialNumber: String? = null)
