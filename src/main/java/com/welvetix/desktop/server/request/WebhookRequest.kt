/*
 * Parses the request message as WebhookData, hands any activity-log section to a configurator, and
 * sends one serialized success or failure response. execute resets per-run state before
 * configuring and responding, so repeated calls start clean.
 */
package com.welvetix.desktop.server.request

import com.welvetix.desktop.server.webhook.ActivityLogWebhookConfigurator
import com.welvetix.desktop.server.webhook.DefaultActivityLogWebhookConfigurator

class WebhookRequest(message: String): BaseRequest(message) {

    override val requestType = RequestType.WEBHOOK

    private var _activityLogConfigurator: ActivityLogWebhookConfigurator? = null
    var activityLogConfigurator: ActivityLogWebhookConfigurator
        get() {
            // Falls back to the default configurator on first read; assign a different one before
            // execute to replace it.
            _activityLogConfigurator = _activityLogConfigurator ?: DefaultActivityLogWebhookConfigurator()
            return _activityLogConfigurator!!
        }
        set(value) { _activityLogConfigurator = value }

    private var activityLogSucceeded: Boolean? = null
    private var finished = false

    private var responseMessage: String? = null

    override fun cancel() {}

    override fun execute(sendData: (String) -> Unit) {
        reset()
        configureWebhooks()
        respond(sendData)
    }

    private fun reset() {
        activityLogSucceeded = null
        finished = false
        responseMessage = null
    }

    private fun configureWebhooks() {
        // Any exception from parsing or configuring is caught; its message becomes the response
        // text and finished stays false.
        runCatching {
            val configParams = RequestBody(this.message)
                .to<WebhookData>()
            configParams.activityLog?.also {
                activityLogSucceeded = configureActivityLog(it)
            }
            finished = true
        }.onFailure { ex ->
            responseMessage = ex.message ?: "Falha na configuração de webhooks"
        }
    }

    private fun configureActivityLog(params: WebhookData.ActivityLog): Boolean {
        return activityLogConfigurator.configure(params)
    }

    private fun respond(sendData: (String) -> Unit) {
        val finalMessage = responseMessage ?: ""
        // A null result (no activity-log section) counts as success; only an explicit false or an
        // unfinished parse fails.
        val response: ResponseBody = if (finished && activityLogSucceeded != false) {
            DefaultResponse(requestType.keyword, "success", finalMessage)
        } else {
            FailureResponse(requestType.keyword, "failed", finalMessage)
        }
        sendData(ResponseBodySerializer.bodyAsJSON(response))
    }
}
