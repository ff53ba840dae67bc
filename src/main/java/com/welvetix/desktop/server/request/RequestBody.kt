/*
 * Wraps a raw JSON request string and decodes it into one of a fixed set of request data classes,
 * picked by the class the caller asks for.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.json.Json
import kotlin.reflect.KClass

class RequestBody(private val body: String) {

    /**
     * The reified type is passed to the non-generic overload, and the result is cast back to T.
     */
    inline fun <reified T: Any> to(): T {
        return this.to(T::class)  as T
    }

    fun to(klass: KClass<*>): Any {

        // Unknown JSON keys are ignored, so extra fields in a body do not fail decoding; a new
        // Json instance is built on every call.
        val json = Json { ignoreUnknownKeys = true }
        // Classes are matched by exact equality, so a subclass or any unlisted class throws
        // IllegalArgumentException.
        return when(klass){
            ActivationRequestData::class ->
                json.decodeFromString<ActivationRequestData>(this.body)

            TableLoadRequestData::class ->
                json.decodeFromString<TableLoadRequestData>(this.body)

            DefaultRequestData::class ->
                json.decodeFromString<DefaultRequestData>(this.body)

            InitializeRequestData::class ->
                json.decodeFromString<InitializeRequestData>(this.body)

            PaymentRequestData::class ->
                json.decodeFromString<PaymentRequestData>(this.body)

            PixPaymentData::class ->
                json.decodeFromString<PixPaymentData>(this.body)

            VoidRequestData::class ->
                json.decodeFromString<VoidRequestData>(this.body)

            VoidTransactionData::class ->
                json.decodeFromString<VoidTransactionData>(this.body)

            WebhookData::class ->
                json.decodeFromString<WebhookData>(this.body)

            else -> throw IllegalArgumentException("Unknown class")
        }
    }
}
