package com.welvetix.pos.collection

/**
 * Data available for every menu option
 *
 * @param itemName Name of available option
 * @param index Index of the option
 */
data class MenuOptionsData (
    val itemName: String,
    val index: Int
)
