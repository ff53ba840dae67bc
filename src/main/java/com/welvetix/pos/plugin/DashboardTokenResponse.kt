/*
 * Immutable pair of a token and a serial string, compared by value.
 */
package com.welvetix.pos.plugin

data class DashboardTokenResponse(val token: String, val serial: String)
