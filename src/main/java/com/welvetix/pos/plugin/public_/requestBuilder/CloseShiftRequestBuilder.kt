/*
 * Declares the close-shift request builder by mixing route, closed-shift report data,
 * serial-number and Boolean-typed callback field interfaces into the builder base.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.RequestBuilderBase

class CloseShiftRequestBuilder :
    RequestBuilderBase<CloseShiftRequestBuilder>(),
    RouteRequestField<CloseShiftRequestBuilder>,
    ClosedShiftsDataRequestField<CloseShiftRequestBuilder>,
    SerialNumberRequestField<CloseShiftRequestBuilder>,
    CallbackRequestField<CloseShiftRequestBuilder, Boolean>
