/*
 * Serializable response body for a void-transaction request, carrying type, status, message and a
 * nested list of transaction entries.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class VoidTransactionResponse(
	val type: String,
	val status: String,
	val message: String,
	val transactionList: List<VoidTransactionList>
) : ResponseBody {

	/**
	 * One transaction entry, in which amount, date and time are strings and only paymentType is an
	 * Int.
	 */
	@Serializable
	data class VoidTransactionList(
		val id: String,
		val amount: String,
		val paymentType: Int,
		val cardBrand: String,
		val date: String,
		val time: String
	)

}
