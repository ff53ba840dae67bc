/*
 * Declares the last-receipt request builder, mixing route, serial-number and callback field
 * interfaces into the builder base, with the callback typed by LastReceiptResponse.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.RequestBuilderBase

class LastReceiptRequestBuilder :
    RequestBuilderBase<LastReceiptRequestBuilder>(),
    RouteRequestField<LastReceiptRequestBuilder>,
    SerialNumberRequestField<LastReceiptRequestBuilder>,
    CallbackRequestField<LastReceiptRequestBuilder, LastReceiptResponse>
