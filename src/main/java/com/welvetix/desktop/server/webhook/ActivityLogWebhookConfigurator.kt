/*
 * Declares the contract for applying ActivityLog webhook settings, reporting success as a Boolean.
 */
package com.welvetix.desktop.server.webhook

import com.welvetix.desktop.server.request.WebhookData

interface ActivityLogWebhookConfigurator {
    /**
     * Configures the ActivityLog webhook
     * @return true for success, false otherwise
     */
    fun configure(parameters: WebhookData.ActivityLog): Boolean
}
