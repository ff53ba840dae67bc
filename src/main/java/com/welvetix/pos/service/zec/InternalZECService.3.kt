/*
 * Builds authenticated HTTP requests to the ZEC endpoints, sends them through the HTTP client and
 * maps each response to a result type. Every request takes its base URL from zoopNewApi and its
 * Authorization header from the session access key. The three payment-initialiser calls first pass
 * that URL and their path through paymentInitNoDNSBaseUrl and paymentInitNoDNSPath. Each failed
 * response is logged with logUnsuccessfulHttpRequest, then handled in its own way: the SMS call
 * returns null, the bank listing returns an empty list, and the two payment calls throw
 * ZoopException.
 */
package com.welvetix.pos.service.zec

import com.welvetix.pos.collection.SmsParameters
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.extension.format
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.NetworkService
import com.welvetix.pos.service.network.http.HttpClient

/**
 * Implements the ZEC service calls for SMS sending, bank listing, and payment initialisation over HTTP.
 */
class InternalZECService (
    private val configurationService: ConfigurationService,
    private val networkService: NetworkService,
    private val httpClient: HttpClient
) : ZECService {

    /**
     * Sends a receipt by SMS, identifying the transaction either by receipt id or by transaction
     * id, with marketplace, seller and terminal taken from the current session.
     */
    override suspend fun sendSms(smsParameters: SmsParameters): SendMessageResponse? {

        // The receipt-id body is built only when a receipt id is present, so a null here tells the
        // request step to fall back to the transaction id.
        val receiptIdBody = if (smsParameters.transactionData.receiptId != null) {
            ReceiptIdSendSmsRequestBody(
                receiptId = smsParameters.transactionData.receiptId,
                phoneNumber = smsParameters.phoneNumber,
                marketplace = configurationService.session.marketplace,
                seller = configurationService.session.seller,
                terminal = configurationService.session.terminal
            )
        } else {
            null
        }

        // The transaction-id body is built whenever a transaction id exists, even if the
        // receipt-id body above is also built.
        val transactionIdBody = smsParameters.transactionData.transactionId?.let {
            PaymentsTransactionIdSendSmsRequestBody(
                transactionId = it,
                phoneNumber = smsParameters.phoneNumber,
                marketplace = configurationService.session.marketplace,
                seller = configurationService.session.seller,
                terminal = configurationService.session.terminal
            )
        }

        // The body chooses the receipt id first. For example, when both ids are set, only the
        // receipt-id body is sent. When neither is set, ZoopException is thrown while the request
        // is being built, so no HTTP call is made.
        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("sms/send")
            .header("Authorization", configurationService.session.accessKey)
            .bodyAsJSON(
                body = receiptIdBody ?: transactionIdBody
                ?: throw ZoopException("No transaction id or receipt id")
            )
            .method(HttpMethod.POST)
            .build()

        val response = httpClient.ask(request)

        // A failure is returned as null rather than thrown, so callers must check for null.
        return if (response.isSuccess()) {
            response.to<SendMessageResponse>()
        } else {
            logUnsuccessfulHttpRequest(request, response)
            return null
        }
    }

    /**
     * On a failed response this returns an empty list, which callers cannot tell apart from a
     * successful reply with no banks.
     */
    override suspend fun paymentInitAvailableBanks(): Iterable<Bank> {
        val request = networkService.makeRequestBuilder()
            .baseUrl(paymentInitNoDNSBaseUrl(configurationService.zoopNewApi))
            .path(paymentInitNoDNSPath("paymentsInitializer/banks"))
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.GET)
            .build()
        val response = httpClient.ask(request)
        return if (response.isSuccess()) {
            // Only the data field of ListBanksResult is returned to the caller.
            response.to<ListBanksResult>().data
        } else {
            logUnsuccessfulHttpRequest(request, response)
            ArrayList()
        }
    }

    override suspend fun paymentInitStartPayment(
        amount: Long,
        terminalTransactionId: String,
        referenceId: String,
        personalId: String,
        brandId: String,
        description: String
    ): StartPaymentResult {
        // The amount arrives in cents and is divided by 100 as a Float before formatting with two
        // decimals, so 12345 becomes 123.45. Dots and hyphens are removed from personalId, so
        // 123.456.789-09 is sent as 12345678909.
        val request = networkService.makeRequestBuilder()
            .baseUrl(paymentInitNoDNSBaseUrl(configurationService.zoopNewApi))
            .path(paymentInitNoDNSPath("paymentsInitializer/consent"))
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                StartPaymentRequestBody(
                    marketplace = configurationService.session.marketplace,
                    seller = configurationService.session.seller,
                    terminal = configurationService.session.terminal,
                    amount = format("%.2f", amount / 100F),
                    terminalTransactionId = terminalTransactionId,
                    referenceId = referenceId,
                    personalId = personalId.filter { it != '.' && it != '-' },
                    brandId = brandId,
                    description = description
                )
            )
            .build()
        val response = httpClient.ask(request)
        // Unlike the bank listing, a failure here throws ZoopException with the message "status:
        // body", for example "400: " followed by the response content.
        return if (response.isSuccess()) {
            response.to<StartPaymentResult>()
        } else {
            logUnsuccessfulHttpRequest(request, response)
            throw ZoopException(response.statusCode.toString() + ": " + response.content)
        }
    }

    override suspend fun paymentInitPay(
        state: String,
        error: String,
        errorDescription: String,
        errorUri: String,
        code: String,
        idToken: String,
        transactionId: String,
        terminalTransactionId: String,
        paymentId: String
    ): PaymentResult {
        // All the parameters are forwarded unchanged, with errorUri sent under the field errorURI,
        // along with the same session authorization used by the other calls.
        val request = networkService.makeRequestBuilder()
            .baseUrl(paymentInitNoDNSBaseUrl(configurationService.zoopNewApi))
            .path(paymentInitNoDNSPath("paymentsInitializer/payments"))
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                PaymentRequestBody(
                    state = state,
                    error = error,
                    errorDescription = errorDescription,
                    errorURI = errorUri,
                    code = code,
                    idToken = idToken,
                    transactionId = transactionId,
                    terminalTransactionId = terminalTransactionId,
                    paymentId = paymentId
                )
            )
            .build()
        val response = httpClient.ask(request)
        // A failure throws ZoopException with the status code and body, the same as in
        // paymentInitStartPayment.
        return if (response.isSuccess()) {
            response.to<PaymentResult>()
        } else {
            logUnsuccessfulHttpRequest(request, response)
            throw ZoopException(response.statusCode.toString() + ": " + response.content)
        }
    }

}
