/*
 * Carries one closing datetime string, which may be null.
 */
package com.welvetix.pos.service.datastore.storage

data class LatestClosingDatetime(
    val closingDatetime: String?,
)
