/*
 * Composes a key validation request builder from only a route and a callback whose response type
 * is DesktopZoopKeyValidationResponse.
 */
package com.welvetix.pos.desktop.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.type.RequestBuilderBase

class DesktopZoopKeyValidationRequestBuilder : RequestBuilderBase<DesktopZoopKeyValidationRequestBuilder>(),
    RouteRequestField<DesktopZoopKeyValidationRequestBuilder>,
    CallbackRequestField<DesktopZoopKeyValidationRequestBuilder, DesktopZoopKeyValidationResponse>
