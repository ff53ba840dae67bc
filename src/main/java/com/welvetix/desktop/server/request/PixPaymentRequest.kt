/*
 * Runs one Pix payment from a JSON request message and streams its progress back to the caller as
 * JSON strings. execute parses the message, builds an SDK request whose callbacks each turn one
 * SDK event into one message passed to sendData, and enqueues it while blocking the calling
 * thread. Activity logs are captured only while the enqueue runs, then stored and sent. The
 * request field is shared between execute and cancel, so cancel can only reach the SDK request
 * after execute has assigned it.
 */
package com.welvetix.desktop.server.request

import com.welvetix.desktop.server.log.ActivityLogCollector
import com.welvetix.desktop.server.log.ActivityLogSender
import com.welvetix.desktop.server.log.LogCollectionInterceptor
import com.welvetix.desktop.server.log.LogInterceptionScope
import com.welvetix.desktop.server.log.storage.ActivityLogKeeper
import com.welvetix.desktop.server.log.toRecord
import com.welvetix.desktop.server.type.Activity
import com.welvetix.pos.Zoop
import com.welvetix.pos.desktop.DesktopPlugin
import com.welvetix.pos.desktop.requestBuilder.DesktopPluginPixPaymentResponse
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.QRCodeCallbackRequestField
import com.welvetix.pos.requestfield.TransactionIdCallbackRequestField
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request
import kotlinx.coroutines.runBlocking

/**
 * One instance handles one incoming message, and its requestType keyword is copied into every
 * response it emits.
 */
class PixPaymentRequest(message: String) : BaseRequest(message) {
    override val requestType: RequestType
        get() = RequestType.PIX

    /**
     * Stays null until execute builds the SDK request, and is kept so cancel can reach it.
     */
    private var request: Request? = null

    /**
     * Because of the null-safe call, cancelling before execute has built the request does nothing.
     */
    override fun cancel() {
        request?.cancel()
    }

    /**
     * A single call can invoke sendData many times, once per SDK event plus any enqueue failure.
     * The order of those calls follows the SDK's callback order.
     */
    override fun execute(sendData: (String) -> Unit) {
        // The raw message is decoded into typed Pix parameters before anything is sent to the SDK.
        val innerParameters = RequestBody(message).to<PixPaymentData>()

        // amount and serialNumber are always set, and a missing serialNumber is passed as an empty
        // string. referenceId, metadata and displayOnPinPad are set only when present, with apply
        // plus let keeping the builder chain intact.
        this.request = DesktopPlugin.createPixPaymentRequestBuilder()
            .amount(innerParameters.amount)
            .serialNumber(innerParameters.serialNumber ?: "")
            .apply { innerParameters.referenceId?.let { referenceId(it) } }
            .apply { innerParameters.metadata?.let { metadata(it) } }
            .apply { innerParameters.displayOnPinPad?.let { displayOnPinPad(it) } }
            .callback(object : Callback<DesktopPluginPixPaymentResponse>() {
                // Sent first so the caller knows the SDK has accepted the payment flow.
                override fun onStart() {
                    sendData(
                        ResponseBodySerializer.bodyAsJSON(
                            DefaultResponse(
                                type = requestType.keyword,
                                status = "started",
                                message = "Iniciando pagamento Pix"
                            )
                        )
                    )
                }

                // The numeric error comes from statusCodeFromFailureMessage applied to the error
                // text. When the error has no message, the text falls back to a fixed string and
                // statusCode becomes -1. It is also -1 when the parser returns null.
                override fun onFail(error: Throwable) {

                    sendData(
                        ResponseBodySerializer.bodyAsJSON(
                            FailureResponse(
                                type = requestType.keyword,
                                status = "failed",
                                message = error.message ?: "Falha na requisição de pagamento Pix.",
                                statusCode = error.message?.let { statusCodeFromFailureMessage(it) } ?: -1
                            )
                        )
                    )
                }

                // Copies transactionData into the success payload field by field.
                override fun onSuccess(response: DesktopPluginPixPaymentResponse) {

                    sendData(
                        ResponseBodySerializer.bodyAsJSON(
                            TransactionSuccessResponse(
                                type = requestType.keyword,
                                status = "success",
                                message = "Transação aprovada",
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
                            )
                        )
                    )
                }

                // Sent with status "finished" as a separate message from success or failure, so
                // the caller receives it in addition to the outcome.
                override fun onComplete() {
                    sendData(
                        ResponseBodySerializer.bodyAsJSON(
                            DefaultResponse(
                                type = requestType.keyword,
                                status = "finished",
                                message = "Transação finalizada"
                            )
                        )
                    )
                }
            })
            .qrCodeCallback(object :
                Callback<QRCodeCallbackRequestField.QRCodeData>() {
                override fun onFail(error: Throwable) {
                }

                // The QR code payload is forwarded untouched in the qrCode field, so the caller can
                // render it for the payer.
                override fun onSuccess(response: QRCodeCallbackRequestField.QRCodeData) {

                    sendData(
                        ResponseBodySerializer.bodyAsJSON(
                            QrCodeResponse(
                                type = requestType.keyword,
                                status = "qrCode",
                                message = "Dados do QR Code para o pagamento do Pix.",
                                qrCode = response.data
                            )
                        )
                    )
                }
            })
            .messageCallback(object :
                Callback<MessageCallbackRequestField.MessageData>() {
                override fun onFail(error: Throwable) {
                }

                // Status texts from the SDK are relayed verbatim with status "message", unlike the
                // other callbacks, which use fixed texts.
                override fun onSuccess(response: MessageCallbackRequestField.MessageData) {

                    sendData(
                        ResponseBodySerializer.bodyAsJSON(
                            DefaultResponse(
                                type = requestType.keyword,
                                status = "message",
                                message = response.message,
                            )
                        )
                    )
                }
            })
            .transactionIdCallback(object :
                Callback<TransactionIdCallbackRequestField.transactionIdData>() {
                override fun onFail(error: Throwable) {
                }

                // Forwards the Pix transaction id as soon as the SDK reports it.
                override fun onSuccess(response: TransactionIdCallbackRequestField.transactionIdData) {

                    sendData(
                        ResponseBodySerializer.bodyAsJSON(
                            TransactionIdResponse(
                                type = requestType.keyword,
                                status = "transactionId",
                                message = "ID da transação via Pix.",
                                transactionId = response.data
                            )
                        )
                    )
                }
            })
            .build()

        // Log lines are gathered only while the interception scope is open, so only activity
        // during the enqueue below is recorded under Activity.PIX.
        val logCollector = ActivityLogCollector(Activity.PIX)
        val scope = LogInterceptionScope(LogCollectionInterceptor(logCollector))

        // use closes the scope even when enqueue throws, which stops interception before the
        // record is built.
        scope.use {
            try {
                // runBlocking makes execute wait until Zoop.enqueue returns. request!! cannot fail
                // here because the field was assigned just above on the same call.
                runBlocking {
                    Zoop.enqueue(request!!)
                }
            } catch (e: Throwable) {
                // A ZoopException whose message contains "uninitialized" is reported with a fixed
                // text about SDK initialisation. Any other throwable uses its own message or a
                // generic fallback. Unlike onFail, this FailureResponse sets no status code.
                val message =
                    if ((e is ZoopException) && (e.message?.contains("uninitialized") == true)) {
                        "Não foi realizada a inicialiazação do SDK"
                    } else {
                        e.message ?: "Falha na requisição de pagamento"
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

        // The record is built after the scope is closed, so it holds everything collected during
        // the enqueue.
        val log = logCollector.toRecord()
        // The log is stored before it is sent. Any exception from store or send is not caught here
        // and propagates out of execute after the payment messages have already gone out.
        ActivityLogKeeper.store(log)
        // Sending also blocks, so execute returns only after the log send completes.
        runBlocking {
            ActivityLogSender().send(log)
        }
    }
}
