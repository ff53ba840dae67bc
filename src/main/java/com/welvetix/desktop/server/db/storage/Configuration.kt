/*
 * Holds one row of the Configuration table; every field is nullable.
 */
package com.welvetix.desktop.server.db.storage

data class Configuration(
    val endpointWsHost: String?,
    val endpointLambda: String?,
    val endpointAsyncConfirm: String?,
    val activityLogDispatchUrl: String?
)
