/*
 * Composes a void request builder from inherited fields: a transaction id, routing, serial number,
 * and message, result and void-transaction callbacks.
 */
package com.welvetix.pos.desktop.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.requestfield.TransactionIdRequestField
import com.welvetix.pos.requestfield.VoidTransactionCallbackRequestField
import com.welvetix.pos.type.RequestBuilderBase

/**
 * Two separate callbacks coexist here, the generic callback typed by VoidResponse and a distinct
 * void-transaction callback field, each contributed by its own interface.
 */
class DesktopPluginVoidRequestBuilder : RequestBuilderBase<DesktopPluginVoidRequestBuilder>(),
    RouteRequestField<DesktopPluginVoidRequestBuilder>,
    TransactionIdRequestField<DesktopPluginVoidRequestBuilder>,
    MessageCallbackRequestField<DesktopPluginVoidRequestBuilder>,
    CallbackRequestField<DesktopPluginVoidRequestBuilder, VoidResponse>,
    VoidTransactionCallbackRequestField<DesktopPluginVoidRequestBuilder>,
    SerialNumberRequestField<DesktopPluginVoidRequestBuilder>
