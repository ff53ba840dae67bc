/*
 * Carries one shift id as a Long that may be null.
 */
package com.welvetix.pos.service.datastore.storage

data class LatestShiftId(
    val shiftId: Long?,
)
