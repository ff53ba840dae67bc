/*
 * Serializable webhook payload: a type plus an optional activity-log section holding an optional
 * dispatch URL.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class WebhookData(
    val type: String,
    val activityLog: ActivityLog? = null
) {
    @Serializable
    data class ActivityLog(
        val dispatchUrl: String? = null
    )
}
