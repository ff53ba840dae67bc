/*
 * Row model for the posUnsuccessfulTransaction table; only id has a default (null), so every other
 * nullable column must be passed explicitly.
 */
package com.welvetix.pos.entity

import com.welvetix.pos.service.datastore.annotation.Entity

@Entity(tableName = "posUnsuccessfulTransaction")
data class UnsuccessfulTransactionEntity(
	var id: Int? = null,
	var value: Int?,
	var paymentType: Int?,
	var installments: Int?,
	var date: String?,
	var hour: String?,
	var status: String?,
	var cause: String?,
	var serialNumber: String?
)
