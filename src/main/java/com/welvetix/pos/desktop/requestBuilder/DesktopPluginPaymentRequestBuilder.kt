/*
 * Assembles a payment request builder purely by composition: it has no body of its own and gets
 * every settable field from the base class and the field interfaces it implements.
 */
package com.welvetix.pos.desktop.requestBuilder

import com.welvetix.pos.requestfield.AmountRequestField
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.InstallmentsRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.MetadataRequestField
import com.welvetix.pos.requestfield.OptionRequestField
import com.welvetix.pos.requestfield.ReferenceIdRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.RequestBuilderBase

/**
 * Each supertype takes this class as its type argument, so generic members inherited from them can
 * refer to this concrete builder, and the callback field fixes PayResponse as its response type.
 */
class DesktopPluginPaymentRequestBuilder : RequestBuilderBase<DesktopPluginPaymentRequestBuilder>(),
    RouteRequestField<DesktopPluginPaymentRequestBuilder>,
    AmountRequestField<DesktopPluginPaymentRequestBuilder>,
    InstallmentsRequestField<DesktopPluginPaymentRequestBuilder>,
    OptionRequestField<DesktopPluginPaymentRequestBuilder>,
    CallbackRequestField<DesktopPluginPaymentRequestBuilder, PayResponse>,
    SerialNumberRequestField<DesktopPluginPaymentRequestBuilder>,
    MessageCallbackRequestField<DesktopPluginPaymentRequestBuilder>,
    ReferenceIdRequestField<DesktopPluginPaymentRequestBuilder>,
    MetadataRequestField<DesktopPluginPaymentRequestBuilder>
