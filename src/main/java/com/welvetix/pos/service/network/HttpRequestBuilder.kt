/*
 * Collects the parts of an HTTP request through chained setters and turns them into an HttpRequest
 * with build(). Each setter stores one value on the builder and returns the same instance, so
 * calls can be chained in any order before build(). bodyAsJSON encodes a known request or event
 * object with kotlinx.serialization and stores the JSON text as the body. build() copies the
 * header and query maps, so setters called later on the builder do not change a request that was
 * already built.
 */
package com.welvetix.pos.service.network

import com.welvetix.pos.plugin.LogPublisher
import com.welvetix.pos.plugin.MetricsPublisher
import com.welvetix.pos.service.zec.InternalZECService
import com.welvetix.pos.service.zec.ZECService
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class HttpRequestBuilder {

    //region Properties
    private var baseUrl: String = ""
    private var path: String = ""
    /**
     * Keys are unique here, so calling header or query twice with the same key keeps only the last
     * value.
     */
    private var header = mutableMapOf<String, String>()
    private var query = mutableMapOf<String, String>()
    /**
     * Stays at Int.MAX_VALUE unless timeout() is called.
     */
    private var timeout: Int = Int.MAX_VALUE
    private var method: HttpMethod = HttpMethod.GET
    /**
     * Both body and bodyAsJSON write this field, so whichever of them runs last decides the
     * request body.
     */
    private var body: String = ""
    //endregion

    //region Methods
    fun baseUrl(url: String): HttpRequestBuilder {
        this.baseUrl = url
        return this
    }

    fun path(path: String): HttpRequestBuilder {
        this.path = path
        return this
    }

    fun header(key: String, value: String): HttpRequestBuilder {
        this.header.put(key, value)
        return this
    }

    fun query(key: String, value: String): HttpRequestBuilder {
        this.query.put(key, value)
        return this
    }

    /**
     * The value is stored as given, with no unit conversion, and build passes it on unchanged.
     */
    fun timeout(milliseconds: Int): HttpRequestBuilder {
        this.timeout = milliseconds
        return this
    }

    fun method(method: HttpMethod): HttpRequestBuilder {
        this.method = method
        return this
    }

    fun body(content: String): HttpRequestBuilder {
        this.body = content
        return this
    }

    fun bodyAsJSON(obj: Any): HttpRequestBuilder {
        // A new Json instance is configured on every call, registering LogEvent and MetricEvent as
        // subclasses of ZECService.Event for polymorphic encoding.
        val serializer = Json {
            serializersModule = SerializersModule {
                polymorphic(ZECService.Event::class) {
                    subclass(
                        LogPublisher.LogEvent::class,
                        LogPublisher.LogEvent.serializer()
                    )
                    subclass(
                        MetricsPublisher.MetricEvent::class,
                        MetricsPublisher.MetricEvent.serializer()
                    )
                }
            }
        }
        // Branch order matters: LogEvent and MetricEvent are matched before the broader
        // ZECService.Event case, so they are encoded with their own concrete serializers.
        return when (obj) {
            is LogPublisher.LogEvent -> serializer.encodeToString(LogPublisher.LogEvent.serializer(), obj)
            is MetricsPublisher.MetricEvent -> serializer.encodeToString(MetricsPublisher.MetricEvent.serializer(), obj)
            is ZECService.Event -> serializer.encodeToString(obj)
            is InternalZECService.ConfirmRequestBody -> serializer.encodeToString(obj)
            is InternalZECService.PaymentsTransactionIdSendSmsRequestBody -> serializer.encodeToString(obj)
            is InternalZECService.ReceiptIdSendSmsRequestBody -> serializer.encodeToString(obj)
            is InternalZECService.StartPaymentRequestBody -> serializer.encodeToString(obj)
            is InternalZECService.PaymentRequestBody -> serializer.encodeToString(obj)
            is InternalZECService.ApiSettingsRequestBody -> serializer.encodeToString(obj)
            is InternalZECService.Params -> serializer.encodeToString(obj)
            is InternalZECService.ConfirmSuperChargeRequestBody -> serializer.encodeToString(obj)
            is InternalZECService.RevertSuperChargeRequestBody -> serializer.encodeToString(obj)
            // Falls back to a serializer registered in the module for Any
            else -> serializer.encodeToString(obj)
        }.let {
            // Any body set before this call is replaced by the encoded JSON.
            this.body = it
            return this
        }
    }

    fun build(): HttpRequest {
        // toMutableMap creates new maps, so the built request does not share its header or query
        // map with this builder.
        return HttpRequest(
            baseUrl,
            path,
            header.toMutableMap(),
            query.toMutableMap(),
            timeout,
            method,
            body,
        )
    }
    //endregion

}
