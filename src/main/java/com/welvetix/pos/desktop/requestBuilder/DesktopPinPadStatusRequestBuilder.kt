/*
 * Declares a request builder for pin pad status, combining a route field with a callback whose
 * response type is PinPadStatusResponse.
 */
package com.welvetix.pos.desktop.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.type.RequestBuilderBase

class DesktopPinPadStatusRequestBuilder : RequestBuilderBase<DesktopPinPadStatusRequestBuilder>(),
    RouteRequestField<DesktopPinPadStatusRequestBuilder>,
    CallbackRequestField<DesktopPinPadStatusRequestBuilder, PinPadStatusResponse>
