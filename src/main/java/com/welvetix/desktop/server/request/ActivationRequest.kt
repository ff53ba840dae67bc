/*
 * Runs one activation request and reports each step to the client. The incoming message becomes
 * ActivationRequestData, which sets up a dashboard activation request. That request has three
 * callback objects, for the token, the confirmation and the theme, and each turns its event into a
 * JSON message passed to sendData. execute stores the built request in `request` so that cancel
 * can reach it, then blocks until the SDK call returns while SDK logs are captured. It then builds
 * an activity log record, stores it and uploads it, whether activation succeeded or failed.
 */
package com.welvetix.desktop.server.request

import com.welvetix.desktop.server.ServerControl
import com.welvetix.desktop.server.log.ActivityLogCollector
import com.welvetix.desktop.server.log.LogCollectionInterceptor
import com.welvetix.desktop.server.log.LogInterceptionScope
import com.welvetix.desktop.server.log.toRecord
import com.welvetix.desktop.server.log.ActivityLogSender
import com.welvetix.desktop.server.log.storage.ActivityLogKeeper
import com.welvetix.desktop.server.type.Activity
import com.welvetix.pos.Zoop
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopRequestCanceledException
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.plugin.DashboardConfirmationResponse
import com.welvetix.pos.plugin.DashboardThemeResponse
import com.welvetix.pos.plugin.DashboardTokenResponse
import com.welvetix.pos.plugin.ZoopFoundationPlugin
import com.welvetix.pos.type.Request
import kotlinx.coroutines.runBlocking

internal class ActivationRequest(message: String) : BaseRequest(message) {

    /**
     * Every JSON message sent by this class puts this keyword in its `type` field, so the client
     * can match all replies to an activation.
     */
    override val requestType = RequestType.ACTIVATION
    /**
     * Calls cancel on the request that execute built. Before execute assigns `request` the field
     * is null, so an early cancel does nothing.
     */
    override fun cancel() {
        request?.cancel()
    }
    /**
     * Written once per execute, right after build(), and read by cancel and by the enqueue call.
     */
    private var request: Request? = null

    override fun execute(sendData: (String) -> Unit) {
        // This parse runs before the try block, so if it throws, no FailureResponse is sent,
        // nothing is logged and the exception leaves execute.
        val requestData = RequestBody(message).to<ActivationRequestData>()

        // A missing downloadTheme counts as true and a missing serialNumber becomes an empty
        // string, so the builder never gets null for either.
        request = ZoopFoundationPlugin.createDashboardActivationRequestBuilder()
            .downloadTheme(requestData.downloadTheme ?: true)
            .serialNumber(requestData.serialNumber.orEmpty())
            .tokenCallback(
                object : com.welvetix.pos.type.Callback<DashboardTokenResponse>() {
                    // Tells the client the token step has begun with the status "started".
                    override fun onStart() {
                        sendData(
                            ResponseBodySerializer.bodyAsJSON(
                                DefaultResponse(
                                    type = requestType.keyword,
                                    status = "started",
                                    message = "Iniciando requisição de token"
                                )
                            )
                        )
                    }

                    // The "token" status message forwards the token exactly as the SDK returned
                    // it.
                    override fun onSuccess(response: DashboardTokenResponse) {
                        sendData(
                            ResponseBodySerializer.bodyAsJSON(
                                ActivationTokenResponse(
                                    type = requestType.keyword,
                                    status = "token",
                                    token = response.token
                                )
                            )
                        )
                    }

                    // If the error has no message, a fixed fallback text is used, so the client
                    // always gets a non-null message.
                    override fun onFail(error: Throwable) {
                        sendData(
                            ResponseBodySerializer.bodyAsJSON(
                                FailureResponse(
                                    type = requestType.keyword,
                                    status = "failed",
                                    message = error.message ?: "Falha na requisição de token"
                                )
                            )
                        )
                    }
                }
            )
            .confirmCallback(
                object : com.welvetix.pos.type.Callback<DashboardConfirmationResponse>() {
                    // Sends the marketplace, seller, access key, terminal and owner name in one
                    // "success" message, then saves the access key.
                    override fun onSuccess(response: DashboardConfirmationResponse) {
                        sendData(
                            ResponseBodySerializer.bodyAsJSON(
                                ActivationResponse(
                                    type = requestType.keyword,
                                    status = "success",
                                    message = "Ativação realizada com sucesso",
                                    marketplace = response.credentials.marketplace,
                                    seller = response.credentials.seller,
                                    accessKey = response.credentials.accessKey,
                                    terminal = response.credentials.terminal,
                                    sellerName = response.owner.name
                                )
                            )
                        )
                        // This runs after sendData, so the client is told about success before the
                        // key is saved. If sendData throws, the key is not saved.
                        ServerControl.db.setLatestAccessKey(response.credentials.accessKey)
                    }

                    override fun onFail(error: Throwable) {
                        // Cancellation and timeout get fixed messages and ignore the exception's
                        // own text. Any other error uses its message, or a fallback if it has
                        // none.
                        val errorMessage = when (error) {
                            is ZoopRequestCanceledException -> "Operação cancelada"
                            is ZoopTimeoutException -> "Tempo excedido"
                            else -> error.message ?: "Falha na confirmação do token"
                        }

                        sendData(
                            ResponseBodySerializer.bodyAsJSON(
                                FailureResponse(
                                    type = requestType.keyword,
                                    status = "failed",
                                    message = errorMessage
                                )
                            )
                        )
                    }
                }
            )
            .themeCallback(
                object : com.welvetix.pos.type.Callback<DashboardThemeResponse>() {
                    // Copies every color field and all three logo fields one by one into
                    // ThemeResponse, along with both timestamps.
                    override fun onSuccess(data: DashboardThemeResponse) {
                        sendData(
                            ResponseBodySerializer.bodyAsJSON(
                                ThemeResponse(
                                    type = requestType.keyword,
                                    status = "theme",
                                    message = "Tema baixado com sucesso",
                                    color = ThemeResponse.Color(
                                        screen = data.color.screen,
                                        font = data.color.font,
                                        button = data.color.button,
                                        buttonText = data.color.buttonText,
                                        window = data.color.window,
                                        windowText = data.color.windowText,
                                        windowButton = data.color.windowButton,
                                        default = data.color.default
                                    ),
                                    logo = ThemeResponse.Logo(
                                        coloredBase64 = data.logo.coloredBase64,
                                        monochromeBase64 = data.logo.monochromeBase64,
                                        paxBase64 = data.logo.paxBase64
                                    ),
                                    createdAt = data.createdAt,
                                    updatedAt = data.updatedAt
                                )
                            )
                        )
                        println("Theme downloaded successfully: $data")
                    }

                    // Theme, token and confirmation failures all use the status "failed", so only
                    // the message text tells the client which step failed.
                    override fun onFail(error: Throwable) {
                        sendData(
                            ResponseBodySerializer.bodyAsJSON(
                                FailureResponse(
                                    type = requestType.keyword,
                                    status = "failed",
                                    message = error.message ?: "Falha ao baixar tema"
                                )
                            )
                        )
                        println("Theme download failed: $error")
                    }

                    // Unlike the token callback's onStart, this sends nothing to the client. It
                    // only writes to standard output.
                    override fun onStart() {
                        println("Theme download started")
                    }
                }
            )
            .build()

        // Declared outside the interception scope so that it can still be read after the scope
        // closes.
        val collector = ActivityLogCollector(activity = Activity.ACTIVATION)
        
        // SDK logs emitted while the activation runs are captured by the collector
        LogInterceptionScope(interceptor = LogCollectionInterceptor(collector)).use {
            try {
                // Blocks the calling thread until enqueue returns.
                runBlocking {
                    // The `!!` cannot fail here, because `request` was assigned just above in the
                    // same call.
                    Zoop.enqueue(request!!)
                }
            } catch (e: Throwable) {
                // A ZoopException whose message contains "uninitialized" is reported with a
                // specific message. Any other throwable uses its own message, or a fallback when
                // that is null.
                val message = if (e is ZoopException && e.message?.contains("uninitialized") == true) {
                    "Não foi realizada a inicialiazação do SDK"
                } else {
                    e.message ?: "Falha na ativação"
                }
                sendData(
                    ResponseBodySerializer.bodyAsJSON(
                        FailureResponse(
                            type = requestType.keyword,
                            status = "failed",
                            message = message
                        )
                    )
                )
            }
        }

        // Built after the scope has closed, so the record holds the logs captured while enqueue
        // ran. It is built on both the success and the failure path.
        val activityLogRecord = collector.toRecord()

        // Keep the activity log locally, then upload it
        ActivityLogKeeper.store(record = activityLogRecord)
        // This runs outside the try block, so if storing or sending fails, the exception leaves
        // execute instead of becoming a FailureResponse.
        runBlocking {
            ActivityLogSender().send(logs = activityLogRecord)
        }
    }
}
