/*
 * Runs a table load for a device and streams its progress to the client as JSON frames through
 * sendData. execute parses the message, builds a request whose callbacks each send one frame
 * tagged with requestType.keyword, and enqueues it while a log interceptor collects activity logs.
 * Afterwards the collected log is turned into a record, stored and sent, whether the enqueue
 * succeeded or its thrown error was reported. cancel works only after execute has built the
 * request.
 */
package com.welvetix.desktop.server.request

import com.welvetix.desktop.server.log.ActivityLogCollector
import com.welvetix.desktop.server.log.LogCollectionInterceptor
import com.welvetix.desktop.server.log.LogInterceptionScope
import com.welvetix.desktop.server.log.storage.ActivityLogKeeper
import com.welvetix.desktop.server.log.toRecord
import com.welvetix.desktop.server.log.ActivityLogSender
import com.welvetix.desktop.server.type.Activity
import com.welvetix.pos.Zoop
import com.welvetix.pos.desktop.DesktopPlugin
import com.welvetix.pos.desktop.requestBuilder.TableLoadResponse
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request
import kotlinx.coroutines.runBlocking

class TableLoadRequest(
    message: String
) : BaseRequest(message) {

    /**
     * Set by execute before the enqueue; while it is still null, cancel does nothing.
     */
    private var request: Request? = null

    override val requestType = RequestType.TABLE_LOAD

    override fun cancel() {
        request?.cancel()
    }

    override fun execute(sendData: (String) -> Unit) {
        // A missing serialNumber in the parsed data reaches the builder as an empty string.
        val parameters = RequestBody(message).to<TableLoadRequestData>()

        @Suppress("DEPRECATION")
        request = DesktopPlugin.createTableLoadRequestBuilder()
            .serialNumber(parameters.serialNumber ?: "")
            .callback(object : Callback<TableLoadResponse>() {
                // Each callback below sends exactly one frame whose status field ("started",
                // "success", "failed", "finished" or "message") tells the client which stage it
                // is.
                override fun onStart() {
                    sendData(ResponseBodySerializer.bodyAsJSON(DefaultResponse(
                        type = requestType.keyword,
                        status = "started",
                        message = "Processando carga de tabelas"
                    )))
                }

                override fun onSuccess(response: TableLoadResponse) {
                    sendData(ResponseBodySerializer.bodyAsJSON(DefaultResponse(
                        type = requestType.keyword,
                        status = "success",
                        message = "Tabelas carregadas"
                    )))
                }

                override fun onFail(error: Throwable) {
                    val message = error.message ?: "Falha na requisição de carga de tabelas."
                    // Falls back to -1 when the error has no message or when no status code can be
                    // read from it.
                    val statusCode = error.message
                        ?.let(::statusCodeFromFailureMessage)
                        ?: -1

                    sendData(ResponseBodySerializer.bodyAsJSON(FailureResponse(
                        type = requestType.keyword,
                        status = "failed",
                        message = message,
                        statusCode = statusCode
                    )))
                }

                override fun onComplete() {
                    sendData(ResponseBodySerializer.bodyAsJSON(DefaultResponse(
                        type = requestType.keyword,
                        status = "finished",
                        message = "Carga de tabela finalizada"
                    )))
                }
            })
            .messageCallback(object : Callback<MessageCallbackRequestField.MessageData>() {
                // Intermediate messages are forwarded to the client as they arrive, with status
                // "message".
                override fun onSuccess(response: MessageCallbackRequestField.MessageData) {
                    sendData(ResponseBodySerializer.bodyAsJSON(DefaultResponse(
                        type = requestType.keyword,
                        status = "message",
                        message = response.message
                    )))
                }

                override fun onFail(error: Throwable) {
                    // Failures of the message callback are only printed and never reach the
                    // client.
                    println(error.stackTraceToString())
                }
            })
            .build()

        val activityLogCollector = ActivityLogCollector(activity = Activity.TABLE_LOAD)
        val interceptor = LogCollectionInterceptor(activityLogCollector)
        // The `use` block closes the interception scope even if the enqueue throws, so only logs
        // from this window are collected.
        LogInterceptionScope(interceptor).use {
            try {
                runBlocking {
                    // runBlocking makes execute wait on the calling thread until the enqueue call
                    // returns.
                    Zoop.enqueue(request!!)
                }
            } catch (e: Throwable) {
                // Errors thrown by the enqueue itself are reported here, not through onFail, and
                // this failure frame carries no statusCode.
                val message = if (
                    e is ZoopException &&
                    e.message?.contains("uninitialized") == true
                ) {
                    "Não foi realizada a inicialiazação do SDK"
                } else {
                    e.message ?: "Falha na requisição de pagamento"
                }
                sendData(ResponseBodySerializer.bodyAsJSON(FailureResponse(
                    type = requestType.keyword,
                    status = "failed",
                    message = message
                )))
            }
        }

        // Runs after the scope has closed, on both the normal path and the caught-error path,
        // storing the record before sending it.
        val activityLog = activityLogCollector.toRecord()
        ActivityLogKeeper.store(activityLog)

        runBlocking {
            ActivityLogSender().send(activityLog)
        }
    }

}
