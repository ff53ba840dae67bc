/*
 * Answers a PIN pad status query by running one SDK request and reporting the outcome as JSON
 * through the sendData callback. execute builds the request with a callback that turns the SDK's
 * success or failure into a PinPadStatusResponse or FailureResponse. It keeps that request in a
 * field so cancel can reach it, then enqueues it while a log interception scope collects activity
 * lines. Errors thrown by the enqueue itself are also sent as a failure. After the scope closes,
 * the collected lines become a record that is stored and then sent.
 */
package com.welvetix.desktop.server.request

import com.welvetix.desktop.server.log.ActivityLogCollector
import com.welvetix.desktop.server.log.LogCollectionInterceptor
import com.welvetix.desktop.server.log.LogInterceptionScope
import com.welvetix.desktop.server.log.ActivityLogSender
import com.welvetix.desktop.server.log.toRecord
import com.welvetix.desktop.server.log.storage.ActivityLogKeeper
import com.welvetix.desktop.server.type.Activity
import com.welvetix.pos.Zoop
import com.welvetix.pos.desktop.DesktopPlugin
import com.welvetix.pos.desktop.requestBuilder.PinPadStatusResponse as DesktopPinPadStatusResponse
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

import kotlinx.coroutines.runBlocking

class PinPadStatusRequest(
    message: String
): BaseRequest(message) {

    /**
     * Null until execute builds it, so a cancel before that does nothing.
     */
    private var request: Request? = null

    override val requestType = RequestType.PINPAD

    override fun cancel() {
        request?.cancel()
    }

    override fun execute(sendData: (data: String) -> Unit) {

        val callback = object: Callback<DesktopPinPadStatusResponse>() {

            // Only the connection flag comes from the SDK response; the rest of the body is fixed
            // text.
            override fun onSuccess(response: DesktopPinPadStatusResponse) {

                sendData(
                    ResponseBodySerializer.bodyAsJSON(
                        PinPadStatusResponse(
                            type = requestType.keyword,
                            status = "success",
                            message = "Situação do PIN Pad verificada com sucesso.",
                            isConnected = response.isConnected
                        )
                    )
                )

            }

            override fun onFail(error: Throwable) {

                sendData(
                    ResponseBodySerializer.bodyAsJSON(
                        FailureResponse(
                            type = requestType.keyword,
                            status = "failed",
                            message = error.message ?: "Falha ao verificar a situação do PIN Pad."
                        )
                    )
                )

            }

        }

        val builder = DesktopPlugin.createPinPadStatusRequestBuilder(
        ).callback(callback)

        request = builder.build()

        val collector = ActivityLogCollector(Activity.PINPAD)

        // Log output produced while enqueuing is routed into collector, and use closes the scope
        // even when enqueue throws.
        LogInterceptionScope(LogCollectionInterceptor(collector)).use {

            try {

                // Blocks the calling thread until the enqueue coroutine finishes.
                runBlocking {

                    Zoop.enqueue(request!!)

                }

            } catch (error: Throwable) {

                sendData(
                    ResponseBodySerializer.bodyAsJSON(
                        FailureResponse(
                            type = requestType.keyword,
                            status = "failed",
                            // The SDK signals a missing initialization only through the exception message
                            message = if (error is ZoopException && error.message?.contains("uninitialized") == true)
                                "Não foi realizada a inicialiazação do SDK."
                            else
                                error.message ?: "Falha na requisição de verificação do PIN Pad."
                        )
                    )
                )

            }

        }

        // Built only after the scope is closed; the record is stored locally first, then sent,
        // with the send also blocking this thread.
        collector.toRecord().run {

            ActivityLogKeeper.store(this)

            runBlocking {

                ActivityLogSender().send(this@run)

            }

        }
    }

}
