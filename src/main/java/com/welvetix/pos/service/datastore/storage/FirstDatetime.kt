/*
 * Wraps a single datetime string that may be null.
 */
package com.welvetix.pos.service.datastore.storage

data class FirstDatetime(
    val datetime: String?,
)
