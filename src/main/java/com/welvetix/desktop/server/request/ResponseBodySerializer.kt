/*
 * Turns a ResponseBody into a JSON string by matching its runtime type against a fixed list of
 * response classes and encoding it with that class's own serializer on the default Json instance.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.json.Json

object ResponseBodySerializer {

    fun bodyAsJSON(obj: ResponseBody): String {
        // Each branch uses the concrete class's serializer, so that class's fields are written. A
        // ResponseBody of any type not listed throws IllegalArgumentException, so each new
        // response class needs its own branch here.
        return when (obj) {
            is ActivationResponse -> Json.encodeToString(ActivationResponse.serializer(), obj)
            is ActivationTokenResponse -> Json.encodeToString(ActivationTokenResponse.serializer(), obj)
            is ThemeResponse -> Json.encodeToString(ThemeResponse.serializer(), obj)
            is TransactionSuccessResponse -> Json.encodeToString(TransactionSuccessResponse.serializer(), obj)
            is QrCodeResponse -> Json.encodeToString(QrCodeResponse.serializer(), obj)
            is TransactionIdResponse -> Json.encodeToString(TransactionIdResponse.serializer(), obj)
            is VoidTransactionResponse -> Json.encodeToString(VoidTransactionResponse.serializer(), obj)
            is PinPadStatusResponse -> Json.encodeToString(PinPadStatusResponse.serializer(), obj)
            is ZoopKeyStatusResponse -> Json.encodeToString(ZoopKeyStatusResponse.serializer(), obj)
            is FailureResponse -> Json.encodeToString(FailureResponse.serializer(), obj)
            is DefaultResponse -> Json.encodeToString(DefaultResponse.serializer(), obj)
            else -> throw IllegalArgumentException("Unknown class")
        }
    }
}
