/*
 * Describes a transaction offered for voiding, with amount, date and time kept as strings.
 */
package com.welvetix.pos.collection

import com.welvetix.pos.type.CardBrand
import com.welvetix.pos.type.Option

data class VoidTransaction(
    val id: String,
    val amount : String,
    val option: Option,
    val cardBrand: CardBrand,
    val date: String,
    val time: String
)
