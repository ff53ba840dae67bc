/*
 * Builds a Pix payment request entirely from inherited fields; compared with the plain payment
 * builder it has no installments or option field and adds pin pad display, QR code and transaction
 * id callbacks.
 */
package com.welvetix.pos.desktop.requestBuilder

import com.welvetix.pos.desktop.requestField.DisplayOnPinPad
import com.welvetix.pos.requestfield.AmountRequestField
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.MetadataRequestField
import com.welvetix.pos.requestfield.QRCodeCallbackRequestField
import com.welvetix.pos.requestfield.ReferenceIdRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.requestfield.TransactionIdCallbackRequestField
import com.welvetix.pos.type.RequestBuilderBase

/**
 * DisplayOnPinPad comes from the desktop requestField package rather than the shared requestfield
 * package, the callback field's response type is DesktopPluginPixPaymentResponse, and every
 * supertype receives this class as its type argument.
 */
class DesktopPluginPixPaymentRequestBuilder: RequestBuilderBase<DesktopPluginPixPaymentRequestBuilder>(),
    RouteRequestField<DesktopPluginPixPaymentRequestBuilder>,
    AmountRequestField<DesktopPluginPixPaymentRequestBuilder>,
    ReferenceIdRequestField<DesktopPluginPixPaymentRequestBuilder>,
    MetadataRequestField<DesktopPluginPixPaymentRequestBuilder>,
    DisplayOnPinPad<DesktopPluginPixPaymentRequestBuilder>,
    CallbackRequestField<DesktopPluginPixPaymentRequestBuilder, DesktopPluginPixPaymentResponse>,
    MessageCallbackRequestField<DesktopPluginPixPaymentRequestBuilder>,
    QRCodeCallbackRequestField<DesktopPluginPixPaymentRequestBuilder>,
    TransactionIdCallbackRequestField<DesktopPluginPixPaymentRequestBuilder>,
    SerialNumberRequestField<DesktopPluginPixPaymentRequestBuilder>
