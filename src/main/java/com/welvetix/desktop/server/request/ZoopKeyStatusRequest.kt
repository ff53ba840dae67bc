/*
 * Checks whether a Zoop key is present by building an SDK validation request and enqueuing it
 * while SDK activity is captured into a log collector. Results reach the caller only through
 * sendData: a callback failure, a callback success, or an exception thrown while enqueuing each
 * sends a JSON body tagged with the request keyword. Once enqueuing returns or fails, the
 * collected log becomes a record that is stored locally and then sent, both on the calling thread.
 */
package com.welvetix.desktop.server.request

import com.welvetix.desktop.server.log.ActivityLogCollector
import com.welvetix.desktop.server.log.LogCollectionInterceptor
import com.welvetix.desktop.server.log.LogInterceptionScope
import com.welvetix.desktop.server.log.toRecord
import com.welvetix.desktop.server.log.ActivityLogSender
import com.welvetix.desktop.server.log.storage.ActivityLogKeeper
import com.welvetix.desktop.server.type.Activity
import com.welvetix.pos.Zoop
import com.welvetix.pos.desktop.DesktopPlugin
import com.welvetix.pos.desktop.requestBuilder.DesktopZoopKeyValidationResponse
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

import kotlinx.coroutines.runBlocking

internal class ZoopKeyStatusRequest(message: String) : BaseRequest(message) {
    /**
     * Kept so cancel can reach the built request; it stays null until execute runs, so cancelling
     * before then does nothing.
     */
    private var request: Request? = null

    override val requestType: RequestType
        get() = RequestType.ZOOP_KEY

    override fun cancel() {
        request?.cancel()
    }

    override fun execute(sendData: (String) -> Unit) {
        request = DesktopPlugin.createZoopKeyValidationRequestBuilder()
            .callback(object : Callback<DesktopZoopKeyValidationResponse>() {
                override fun onFail(error: Throwable) {
                    sendData(
                        ResponseBodySerializer.bodyAsJSON(
                            FailureResponse(
                                type = requestType.keyword,
                                status = "failed",
                                message = error.message ?: "Falha ao verificar a chave Zoop."
                            )
                        )
                    )
                }

                override fun onSuccess(response: DesktopZoopKeyValidationResponse) {
                    sendData(
                        ResponseBodySerializer.bodyAsJSON(
                            ZoopKeyStatusResponse(
                                type = requestType.keyword,
                                status = "success",
                                message = "Chave Zoop verificada com sucesso.",
                                hasKey = response.hasKey
                            )
                        )
                    )
                }
            })
            .build()

        val logCollector = ActivityLogCollector(Activity.ZOOP_KEY)
        val interceptor = LogCollectionInterceptor(logCollector)

        // The use block closes the interception scope even when enqueuing throws, so log capture
        // ends before the record is built.
        LogInterceptionScope(interceptor).use {
            try {
                // Blocks the calling thread until the enqueue call completes; request was assigned
                // just above, so the non-null assertion holds.
                runBlocking { Zoop.enqueue(request = request!!) }
            } catch (e: Throwable) {
                // The SDK reports a missing initialization through the exception message
                val message = when {
                    e is ZoopException && e.message?.contains("uninitialized") == true -> "Não foi realizada a inicialiazação do SDK."
                    else -> e.message ?: "Falha na requisição de verificação do chave Zoop."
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

        val activityLogRecord = logCollector.toRecord()

        ActivityLogKeeper.store(activityLogRecord)

        // Sending also blocks, so execute returns only after the record has been sent.
        runBlocking {
            ActivityLogSender().send(activityLogRecord)
        }
    }
}
