/*
 * Immutable pair of an application version and id, with data-class equality.
 */
package com.welvetix.pos.type

data class ApplicationData(val version: String, val id: String)
