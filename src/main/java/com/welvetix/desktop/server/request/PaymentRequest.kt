/*
 * Runs a card payment for a client message and streams each stage back as serialized JSON through
 * the sendData callback. execute parses the message into PaymentRequestData, maps its payment type
 * code to an Option and builds a payment request whose callbacks report start, messages, success,
 * failure and completion. It then enqueues that request while a log interceptor collects activity,
 * and afterwards stores and sends the collected log. cancel acts on the same request field, so it
 * only has an effect once execute has built the request.
 */
package com.welvetix.desktop.server.request

import com.welvetix.desktop.server.log.ActivityLogCollector
import com.welvetix.desktop.server.log.ActivityLogSender
import com.welvetix.desktop.server.log.LogCollectionInterceptor
import com.welvetix.desktop.server.log.LogInterceptionScope
import com.welvetix.desktop.server.log.toRecord
import com.welvetix.desktop.server.log.storage.ActivityLogKeeper
import com.welvetix.desktop.server.type.Activity
import com.welvetix.pos.Zoop
import com.welvetix.pos.desktop.DesktopPlugin
import com.welvetix.pos.desktop.requestBuilder.PayResponse
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request
import kotlinx.coroutines.runBlocking

class PaymentRequest(message: String) : BaseRequest(message) {
    /**
     * Holds the request built in execute so that cancel can reach it; it stays null until then,
     * and the safe call in cancel makes an early cancel a no-op.
     */
    private var request: Request? = null

    override val requestType = RequestType.PAYMENT
    override fun cancel() {
        request?.cancel()
    }

    /**
     * Blocks the calling thread twice: once while the request is enqueued and once while the
     * activity log is sent. Callback responses go out through sendData as the SDK invokes them.
     */
    override fun execute(sendData: (String) -> Unit) {
        val innerParameters = RequestBody(message).to<PaymentRequestData>()
        // Any code other than the three listed falls back to credit. For example, an unknown or
        // absent payment type code is charged as a plain credit payment.
        val option = when (innerParameters.paymentType) {
            Option.CREDIT.code -> Option.CREDIT
            Option.DEBIT.code -> Option.DEBIT
            Option.CREDIT_WITH_INSTALLMENTS.code -> Option.CREDIT_WITH_INSTALLMENTS
            else -> Option.CREDIT
        }

        // A null serial number or reference ID is passed as empty text, and null metadata is
        // passed as empty text too; otherwise the metadata's toString form is used. Installments
        // are passed as parsed.
        request = DesktopPlugin
            .createPaymentRequestBuilder()
            .amount(innerParameters.amount)
            .serialNumber(innerParameters.serialNumber ?: "")
            .option(option)
            .referenceId(innerParameters.referenceId ?: "")
            .metadata(innerParameters.metadata?.toString() ?: "")
            .installments(innerParameters.installments)
            .callback(object : Callback<PayResponse>() {
                // Each lifecycle callback sends its own message tagged with this request type's
                // keyword and a status, so the client can follow the order started, message,
                // success or failed, finished.
                override fun onStart() = sendData(
                    ResponseBodySerializer.bodyAsJSON(
                        DefaultResponse(
                            type = requestType.keyword,
                            status = "started",
                            message = "Iniciando pagamento"
                        )
                    )
                )

                // The numeric code is taken from the error message through
                // statusCodeFromFailureMessage. It becomes -1 when the message is null or when
                // that function yields null.
                override fun onFail(error: Throwable) = sendData(
                    ResponseBodySerializer.bodyAsJSON(
                        FailureResponse(
                            type = requestType.keyword,
                            status = "failed",
                            message = error.message ?: "Falha na requisição de pagamento.",
                            statusCode = error.message?.let(::statusCodeFromFailureMessage) ?: -1
                        )
                    )
                )

                // Copies every transaction field from the SDK response into the success body one
                // to one, with no conversion or checks.
                override fun onSuccess(response: PayResponse) = sendData(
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

                override fun onComplete() = sendData(
                    ResponseBodySerializer.bodyAsJSON(
                        DefaultResponse(
                            type = requestType.keyword,
                            status = "finished",
                            message = "Transação finalizada"
                        )
                    )
                )
            })
            .messageCallback(object : Callback<MessageCallbackRequestField.MessageData>() {
                // Forwards interim messages from the SDK, such as prompts, to the client under the
                // status "message".
                override fun onSuccess(response: MessageCallbackRequestField.MessageData) = sendData(
                    ResponseBodySerializer.bodyAsJSON(
                        DefaultResponse(
                            type = requestType.keyword,
                            status = "message",
                            message = response.message
                        )
                    )
                )

                override fun onFail(error: Throwable) {}
            })
            .build()

        // The collector is tagged as a payment activity and gathers whatever the interceptor
        // captures while the scope below is open.
        val logCollector = ActivityLogCollector(Activity.PAYMENT)
        // Because of use, the interception scope is closed right after enqueue returns or throws,
        // so logging is captured only around the enqueue call.
        LogInterceptionScope(LogCollectionInterceptor(logCollector)).use {
            try {
                // The non-null assertion holds because request was assigned just above. Any
                // exception thrown here is reported as a failed response without a code field,
                // unlike the failures reported through onFail.
                runBlocking { Zoop.enqueue(request!!) }
            } catch (error: Throwable) {
                sendData(
                    ResponseBodySerializer.bodyAsJSON(
                        FailureResponse(
                            type = requestType.keyword,
                            status = "failed",
                            message = when {
                                // A ZoopException whose message contains "uninitialized" is given
                                // a fixed message saying the SDK has not been initialized. Every
                                // other error keeps its own message or a default.
                                error is ZoopException && error.message?.contains("uninitialized") == true -> "Não foi realizada a inicialiazação do SDK"
                                else -> error.message ?: "Falha na requisição de pagamento"
                            }
                        )
                    )
                )
            }
        }

        // The record is built only after the scope has closed, so it holds everything collected
        // during enqueue. It is stored locally first and then sent, and the send blocks until it
        // finishes.
        val activityLogRecord = logCollector.toRecord()
        ActivityLogKeeper.store(activityLogRecord)
        runBlocking { ActivityLogSender().send(activityLogRecord) }
    }
}
