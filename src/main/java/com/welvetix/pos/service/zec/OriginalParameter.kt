/*
 * Carries one key/value setting of a resource as kotlinx.serialization data; only value may be
 * null.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * With no serial names set, each property name is its serialized key, so renaming a field changes
 * the format.
 */
@Serializable
data class OriginalParameter(
    val resource_uid: String,
    val resource_type: String,
    val key: String,
    val value: String?,
    val data_type: String,
    val can_update: String,
    val compression: String,
    val created_at: String,
    val updated_at: String
)
