/*
 * Holds credit and debit product strings, each paired with a Long length.
 */
package com.welvetix.pos.service.datastore.storage

data class LOPEntity(
    val id: String,
    val creditProducts: String,
    val creditProductsLength: Long,
    val debitProducts: String,
    val debitProductsLength: Long,
)
