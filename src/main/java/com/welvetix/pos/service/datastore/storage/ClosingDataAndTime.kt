/*
 * Holds a closing date and a closing time as two separate strings.
 */
package com.welvetix.pos.service.datastore.storage

data class ClosingDataAndTime(
    val date: String,
    val time: String,
)
