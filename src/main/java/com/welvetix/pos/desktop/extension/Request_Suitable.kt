/*
 * Turns the nullable fields of a Request into values callers can use directly: required fields
 * throw ZoopPaymentException or ZoopException when absent, optional ones fall back to a default,
 * and the display message and serial number are also checked for length and format. Each function
 * reads the Request on its own, so they can be called in any order, and only suitableSerialNumber
 * logs.
 */
package com.welvetix.pos.desktop.extension

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.SmsParameters
import com.welvetix.pos.desktop.requestField.displayOnPinPad
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.requestfield.AmountRequestField
import com.welvetix.pos.requestfield.AutoPrintEstablishmentReceiptRequestField
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.ClearDisplayRequestField
import com.welvetix.pos.requestfield.InstallmentsRequestField
import com.welvetix.pos.requestfield.MenuSelectionCallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.MessageDisplayRequestField
import com.welvetix.pos.requestfield.MetadataRequestField
import com.welvetix.pos.requestfield.OptionRequestField
import com.welvetix.pos.requestfield.PinCallbackRequestField
import com.welvetix.pos.requestfield.QRCodeCallbackRequestField
import com.welvetix.pos.requestfield.ReceiptTypeRequestField
import com.welvetix.pos.requestfield.ReferenceIdRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.requestfield.SmsParametersRequestField
import com.welvetix.pos.requestfield.TransactionIdCallbackRequestField
import com.welvetix.pos.requestfield.UserInputCallbackRequestField
import com.welvetix.pos.requestfield.VoidTransactionCallbackRequestField
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request
import kotlin.text.RegexOption
import kotlinx.serialization.json.JsonObject

/**
 * Each callback accessor throws ZoopPaymentException when its callback is null.
 */
internal fun Request.suitableCallback(): CallbackCallable = CallbackRequestField.callback(this) ?: throw ZoopPaymentException("missing callback")

internal fun Request.suitableMessageCallback(): CallbackCallable = MessageCallbackRequestField.messageCallback(this) ?: throw ZoopPaymentException("missing message callback")

internal fun Request.suitablePinCallback(): CallbackCallable = PinCallbackRequestField.pinCallback(this) ?: throw ZoopPaymentException("missing pin callback")

internal fun Request.suitableVoidTransactionCallback(): CallbackCallable = VoidTransactionCallbackRequestField.voidTransactionCallback(this) ?: throw ZoopPaymentException("missing void transaction callback")

internal fun Request.suitableUserInputCallback(): CallbackCallable = UserInputCallbackRequestField.userInputCallback(this) ?: throw ZoopPaymentException("missing user input callback")

internal fun Request.suitableQRCodeCallback(): CallbackCallable = QRCodeCallbackRequestField.qrCodeCallback(this) ?: throw ZoopPaymentException("missing qrcode callback")

internal fun Request.suitableTransactionIdCallback(): CallbackCallable = TransactionIdCallbackRequestField.transactionIdCallback(this) ?: throw ZoopPaymentException("missing transactionId callback")

internal fun Request.suitableSelectionCallback(): CallbackCallable = MenuSelectionCallbackRequestField.menuSelectionCallback(this) ?: throw ZoopPaymentException("missing menu selection callback")

internal fun Request.suitableAutoPrint(): Boolean = AutoPrintEstablishmentReceiptRequestField.autoPrintEstablishmentReceipt(this)

/**
 * Unlike option and installments below, amount has no fallback and throws ZoopPaymentException
 * when null.
 */
internal fun Request.suitableAmount(): Long = AmountRequestField.amount(this) ?: throw ZoopPaymentException("missing provided")

/**
 * When absent, these default to the DEBIT option, a single installment, an empty reference id and
 * an empty metadata object.
 */
internal fun Request.suitableOption(): Option = OptionRequestField.option(this) ?: Option.DEBIT

internal fun Request.suitableInstallments(): Int = InstallmentsRequestField.installments(this) ?: 1

internal fun Request.suitableReferenceId(): String = ReferenceIdRequestField.referenceId(this) ?: ""

internal fun Request.suitableMetadata(): JsonObject = MetadataRequestField.metadata(this) ?: JsonObject(mapOf())

/**
 * Receipt type and SMS parameters are required, but unlike the callbacks they throw the plain
 * ZoopException.
 */
internal fun Request.suitableReceiptType(): ReceiptType = ReceiptTypeRequestField.receiptType(this) ?: throw ZoopException("missing receiptType")

internal fun Request.suitableSmsParameters(): SmsParameters = SmsParametersRequestField.smsParameters(this) ?: throw ZoopException("missing smsParameters")

/**
 * The message must be present and at most 32 characters long: a 32-character text is returned, and
 * a 33-character one throws.
 */
internal fun Request.suitableMessageDisplay(): String {
    val message = MessageDisplayRequestField.messageDisplay(this) ?: throw ZoopException("missing message")
    if (message.length > 32) throw ZoopException("maximum length is 32")
    return message
}

internal fun Request.suitableClearDisplay(): Boolean = ClearDisplayRequestField.clearDisplay(this)

/**
 * An empty serial on the request means internalSerial is returned as is, without the length and
 * format checks applied to a provided serial; both branches log which serial was chosen.
 */
internal fun Request.suitableSerialNumber(internalSerial: String, logService: LogService): String = SerialNumberRequestField.serialNumber(this).let {
    if (it.isEmpty()) {
        logService.log("DesktopPlugin", "serial not provided, using internal: $internalSerial")
        internalSerial
    } else {
        logService.log("DesktopPlugin", "serial provided on request: $it")
        // This check only rejects serials over 20 characters early; shorter ones still reach the
        // regex, which requires exactly 20, so a 12-character serial fails there with "invalid
        // serial".
        if (it.length > 20) throw ZoopException("max serialNumber length is 20")
        it.validateSerial()
    }
}

// Serial must be exactly 20 chars: a 1-5 letter prefix, a dash and an alphanumeric suffix
private fun String.validateSerial() =
    "^(?=.{20}\$)[a-z]{1,5}-[a-zA-Z0-9]{1,18}$".toRegex(RegexOption.IGNORE_CASE).find(this)?.value ?: throw ZoopException("invalid serial")


/**
 * displayOnPinPad defaults to true when the request leaves it unset.
 */
internal fun Request.suitableDisplayOnPinPad(): Boolean = displayOnPinPad() ?: true
