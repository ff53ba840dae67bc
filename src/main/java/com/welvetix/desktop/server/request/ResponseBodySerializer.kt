/*
 * Turns a ResponseBody into a JSON string by matching its runtime type against a fixed list of
 * response classes and encoding it with that class's own serializer on the default Json instance.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.json.Json

object ResponseBodySerializer {

    fun bodyAsJSON(body: ResponseBody): String {
        // Each branch uses the concrete class's serializer, so that class's fields are written. A
        // ResponseBody of any type not listed throws IllegalArgumentException, so each new
        // response class needs its own branch here.
        return when (body) {
            is ActivationResponse -> Json.encodeToString(ActivationResponse.serializer(), body)
            is ActivationTokenResponse -> Json.encodeToString(ActivationTokenResponse.serializer(), body)
            is ThemeResponse -> Json.encodeToString(ThemeResponse.serializer(), body)
            is TransactionSuccessResponse -> Json.encodeToString(TransactionSuccessResponse.serializer(), body)
            is QrCodeResponse -> Json.encodeToString(QrCodeResponse.serializer(), body)
            is TransactionIdResponse -> Json.encodeToString(TransactionIdResponse.serializer(), body)
            is VoidTransactionResponse -> Json.encodeToString(VoidTransactionResponse.serializer(), body)
            is PinPadStatusResponse -> Json.encodeToString(PinPadStatusResponse.serializer(), body)
            is ZoopKeyStatusResponse -> Json.encodeToString(ZoopKeyStatusResponse.serializer(), body)
            is FailureResponse -> Json.encodeToString(FailureResponse.serializer(), body)
            is DefaultResponse -> Json.encodeToString(DefaultResponse.serializer(), body)
            else -> throw IllegalArgumentException("Unknown class")
        }
    }
}
