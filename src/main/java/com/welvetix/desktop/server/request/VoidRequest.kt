/*
 * Runs a void (cancellation) of a payment through the SDK for a desktop server client and streams
 * each stage back to the client as JSON through sendData. execute builds the SDK request with
 * status, message and transaction-list callbacks, then enqueues it and blocks while SDK logs are
 * captured. After that it stores and sends the activity record. When the SDK offers candidate
 * transactions, the selection is kept in list so that a later select call can pick one by id.
 * select and cancel act only after execute has set list or request.
 */
package com.welvetix.desktop.server.request

import com.welvetix.desktop.server.log.ActivityLogCollector
import com.welvetix.desktop.server.log.LogCollectionInterceptor
import com.welvetix.desktop.server.log.LogInterceptionScope
import com.welvetix.desktop.server.log.storage.ActivityLogKeeper
import com.welvetix.desktop.server.log.ActivityLogSender
import com.welvetix.desktop.server.log.toRecord
import com.welvetix.desktop.server.request.ResponseBodySerializer.bodyAsJSON
import com.welvetix.desktop.server.type.Activity
import com.welvetix.pos.Zoop
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.collection.VoidTransaction
import com.welvetix.pos.desktop.DesktopPlugin
import com.welvetix.pos.desktop.requestBuilder.VoidResponse
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request
import kotlinx.coroutines.runBlocking

class VoidRequest(message: String): BaseRequest(message) {

    /**
     * Assigned in execute, so calling cancel before execute does nothing.
     */
    private var request: Request? = null
    /**
     * Set only when the SDK delivers candidate transactions. It stays null until then, which makes
     * select a no-op.
     */
    private var list: UserSelection<VoidTransaction>? = null

    override val requestType: RequestType
        get() = RequestType.VOID

    override fun cancel() {
        // Cancels the pending selection when one exists and falls back to cancelling the request
        // while list is null.
        list?.cancel() ?: request?.cancel()
    }

    /**
     * Parses parameters as VoidTransactionData and selects the first offered item whose id equals
     * body.id. With no list yet or no matching id, nothing is selected; with duplicate ids only
     * the first is used.
     */
    fun select(parameters: String) {
        val body = RequestBody(parameters).to<VoidTransactionData>()
        list?.items?.firstOrNull { it.id == body.id } ?.let {
            list?.select(it)
        }
    }

    override fun execute(sendData: (String) -> Unit) {

        // A missing serialNumber is passed to the builder as an empty string.
        val body = RequestBody(message).to<VoidRequestData>()

        request = DesktopPlugin.createVoidRequestBuilder()
            .serialNumber(body.serialNumber ?: "")
            .callback(object : Callback<VoidResponse>() {
                override fun onStart() {
                    sendData(bodyAsJSON(DefaultResponse(requestType.keyword, "started", "Processando cancelamento")))
                }
                // Unlike the other messages of this request, success is reported with the
                // VOID_SELECT keyword, and every transactionData field is copied into the
                // response.
                override fun onSuccess(response: VoidResponse) {
                    sendData(bodyAsJSON(TransactionSuccessResponse(
                        type = RequestType.VOID_SELECT.keyword,
                        status = "success",
                        message = "Transação cancelada",
                        value = response.transactionData.value,
                        paymentType = response.transactionData.paymentType,
                        installments = response.transactionData.installments,
                        brand = response.transactionData.brand,
                        address = response.transactionData.address,
                        sellerName = response.transactionData.sellerName,
                        acquiring = response.transactionData.acquiring,
                        pan = response.transactionData.pan,
                        autoCode = response.transactionData.autoCode,
                        documentType = response.transactionData.documentType,
                        document = response.transactionData.document,
                        nsu = response.transactionData.nsu,
                        date = response.transactionData.date,
                        hour = response.transactionData.hour,
                        cv = response.transactionData.cv,
                        arqc = response.transactionData.arqc,
                        aid = response.transactionData.aid,
                        sellerReceipt = response.transactionData.sellerReceipt,
                        customerReceipt = response.transactionData.customerReceipt,
                        approvalMessage = response.transactionData.approvalMessage,
                        aidLabel = response.transactionData.aidLabel,
                        transactionId = response.transactionData.transactionId,
                        receiptId = response.transactionData.receiptId,
                        pixId = response.transactionData.pixId,
                        cardFingerprint = response.transactionData.cardFingerprint
                    )))
                }
                override fun onComplete() {
                    sendData(bodyAsJSON(DefaultResponse(requestType.keyword, "finished", "Cancelamento finalizado")))
                }
                override fun onFail(error: Throwable) {
                    // The numeric status code is derived from the error message by
                    // statusCodeFromFailureMessage, and it is -1 when the message is null.
                    sendData(bodyAsJSON(FailureResponse(requestType.keyword, "failed", error.message ?: "Falha no cancelamento.", error.message?.let(::statusCodeFromFailureMessage) ?: -1)))
                }
            })
            .messageCallback(object: Callback<MessageCallbackRequestField.MessageData>() {
                override fun onSuccess(response: MessageCallbackRequestField.MessageData) {
                    sendData(bodyAsJSON(DefaultResponse(requestType.keyword, "message", response.message)))
                }
                // Failures of the message callback are ignored, and nothing is sent to the client.
                override fun onFail(error: Throwable) {  }
            })
            .voidTransactionCallback(object : Callback<UserSelection<VoidTransaction>>() {
                override fun onSuccess(response: UserSelection<VoidTransaction>) {
                    // The selection is stored before the prompt is sent, so a select call made in
                    // reply to the prompt finds the list.
                    list = response
                    sendData(bodyAsJSON(VoidTransactionResponse(
                        type = requestType.keyword,
                        status = "selectTransaction",
                        message = "Selecione a transação",
                        transactionList = response.items.map {
                            // Each candidate is flattened for JSON: paymentType takes the
                            // option's code and cardBrand takes the card brand's enum name.
                            VoidTransactionResponse.VoidTransactionList(
                                id = it.id,
                                amount = it.amount,
                                paymentType = it.option.code,
                                cardBrand = it.cardBrand.name,
                                date = it.date,
                                time = it.time
                            )
                        }
                    )))
                }
                override fun onFail(error: Throwable) {  }
            })
            .build()

        // Tags the log collected for this run as a cancellation activity.
        val collector = ActivityLogCollector(Activity.CANCELLATION)
        val interceptor: LogService.Interceptor = LogCollectionInterceptor(collector)
        // SDK logs emitted while the request runs are collected into the activity log
        LogInterceptionScope(interceptor).use {
            kotlin.runCatching {
                // runBlocking holds the calling thread until enqueue returns. The non-null
                // assertion holds because request was assigned just above.
                runBlocking { Zoop.enqueue(request!!) }
            }.onFailure { error ->
                val notInitialized = error is ZoopException && error.message?.contains("uninitialized") == true
                val message = if (notInitialized) {
                    "Não foi realizada a inicialiazação do SDK"
                } else {
                    error.message ?: "Falha na requisição de cancelamento"
                }
                // This failure response omits the status code that the callback's onFail supplies.
                sendData(bodyAsJSON(FailureResponse(requestType.keyword, "failed", message)))
            }
        }
        // The record is built after the interception scope closes, so it is stored and sent
        // whether enqueue succeeded or failed. Sending also blocks until it finishes.
        val record = collector.toRecord()
        ActivityLogKeeper.store(record)
        runBlocking { ActivityLogSender().send(record) }
    }
}
