/*
 * Wraps a single index value, a Long that may be null.
 */
package com.welvetix.pos.service.datastore.storage

data class SellerIndexFor(
    val index: Long?,
)
