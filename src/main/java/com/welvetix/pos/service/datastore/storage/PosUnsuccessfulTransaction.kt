/*
 * Holds one stored unsuccessful transaction, with a required id and nullable fields such as status
 * and cause.
 */
package com.welvetix.pos.service.datastore.storage

data class PosUnsuccessfulTransaction(
    val id: Long,
    val value_: Long?,
    val paymentType: Long?,
    val installments: Long?,
    val date: String?,
    val hour: String?,
    val status: String?,
    val cause: String?,
    val serialNumber: String?,
)
