/*
 * Applies ActivityLog webhook data by storing its dispatch URL in the shared Configuration object.
 */
package com.welvetix.desktop.server.webhook

import com.welvetix.desktop.server.Configuration
import com.welvetix.desktop.server.request.WebhookData

class DefaultActivityLogWebhookConfigurator : ActivityLogWebhookConfigurator {
    override fun configure(parameters: WebhookData.ActivityLog): Boolean {
        Configuration.activityLogDispatchUrl = parameters.dispatchUrl
        // Never reports failure; the URL is stored without any validation.
        return true
    }

}
