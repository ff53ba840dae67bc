/*
 * Mixes route, serial-number and callback field interfaces into the builder base, with the
 * callback typed by Boolean, to declare the async payment-data request builder.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.RequestBuilderBase

class AsyncPaymentDataRequestBuilder :
    RequestBuilderBase<AsyncPaymentDataRequestBuilder>(),
    RouteRequestField<AsyncPaymentDataRequestBuilder>,
    SerialNumberRequestField<AsyncPaymentDataRequestBuilder>,
    CallbackRequestField<AsyncPaymentDataRequestBuilder, Boolean>
