/*
 * Declares the closed-shifts query builder, mixing route, serial-number and callback field
 * interfaces into the builder base, with the callback typed by ClosedShiftsResponse.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.RequestBuilderBase

class ClosedShiftsRequestBuilder :
    RequestBuilderBase<ClosedShiftsRequestBuilder>(),
    RouteRequestField<ClosedShiftsRequestBuilder>,
    SerialNumberRequestField<ClosedShiftsRequestBuilder>,
    CallbackRequestField<ClosedShiftsRequestBuilder, ClosedShiftsResponse>
