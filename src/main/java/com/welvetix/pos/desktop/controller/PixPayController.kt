/*
 * Runs one Pix payment request from start to finish. It talks to a remote channel through a loop
 * of EMV commands and can show the Pix QR code on a USB PIN Pad. `handle` sets up per-request
 * state, the callbacks and the device, then hands control to `pay`. `pay` routes each channel
 * response to a handler and sends back the status command that the handler returns. When a new QR
 * payload arrives, it is rendered to a 160x160 PNG. The image is then loaded onto the PIN Pad in
 * init/record/end steps, displayed, and deleted once the payment succeeds or fails. The terminal
 * and USB connection are closed in a `finally` block, whatever the outcome.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.pos.desktop.extension.suitableAmount
import com.welvetix.pos.desktop.extension.suitableCallback
import com.welvetix.pos.desktop.extension.suitableDisplayOnPinPad
import com.welvetix.pos.desktop.extension.suitableMessageCallback
import com.welvetix.pos.desktop.extension.suitableMetadata
import com.welvetix.pos.desktop.extension.suitableQRCodeCallback
import com.welvetix.pos.desktop.extension.suitableReferenceId
import com.welvetix.pos.desktop.extension.suitableSerialNumber
import com.welvetix.pos.desktop.extension.suitableTransactionIdCallback
import com.welvetix.pos.desktop.extension.toEntity
import com.welvetix.pos.desktop.requestBuilder.DesktopPluginPixPaymentResponse
import com.welvetix.pos.desktop.terminal.CRC16
import com.welvetix.pos.desktop.terminal.RemoteTerminal
import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.desktop.utils.SystemInfo
import com.welvetix.pos.desktop.utils.runBlocking
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.exception.ZoopUnavailableConnectivityException
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.QRCodeCallbackRequestField
import com.welvetix.pos.requestfield.TransactionIdCallbackRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.transactionparser.ParseTransactionData
import com.welvetix.pos.service.transactionparser.TransactionParser
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.emv.EMVChannel
import com.welvetix.pos.service.zec.emv.EMVCommand
import com.welvetix.pos.service.zec.emv.EMVCommands
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.abecs.ABECSMediaFileInfoParameter
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream

import javax.imageio.ImageIO

import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

import qrcode.QRCode

/**
 * A single instance can serve several requests in turn, so the fields below hold state for the
 * current request only. `handle` resets them or assigns them before they are used.
 */
class PixPayController(
    private val usbManager: UsbInterface,
    private val zecService: ZECService,
    private val configurationService: ConfigurationService,
    private val logService: LogService,
    private val transactionParser: TransactionParser,
    private val database: Database,
    private val platformService: PlatformService,
) : Controller {

    companion object {
        /**
         * The same name is used to load, display and delete the image, which ties those three PIN
         * Pad operations to one file.
         */
        private const val PIX_QR_CODE_PIN_PAD_FILE_NAME = "QRCODE01"
    }

    /**
     * Assigned in `readyDevice` on every request. It is built even when the PIN Pad is not used as
     * a display, so the `isOpen` check in `handle`'s `finally` block always has an object to
     * query.
     */
    internal lateinit var terminal: RemoteTerminal
    /**
     * The same token is handed to the EMV channel. A pinging QR response also checks it to decide
     * which status byte to send.
     */
    private lateinit var cancellationToken: Request.CancellationToken

    private lateinit var messageCallback: CallbackCallable
    private lateinit var qrCodeCallback: CallbackCallable
    private lateinit var transactionIdCallback: CallbackCallable
    private lateinit var callback: CallbackCallable

    private lateinit var pixCommand: EMVCommands.V6.PIX
    private lateinit var channel: EMVChannel

    /**
     * Holds the last non-empty QR payload. The image is regenerated only when an incoming payload
     * differs from it, and `createQrCodeBytes` renders from this field.
     */
    private var latestQrCodeData = ""
    private var pinPadActAsDisplay = false
    /**
     * Once a display attempt fails, this stays true until a different payload triggers a new
     * attempt. Later pings then answer with status 13.
     */
    private var failedToDisplayQrCode = false

    /**
     * Forwards the terminal's application messages to the request's message callback.
     * `setCallbacks` must therefore run before the terminal is opened, or `messageCallback` would
     * be uninitialised.
     */
    private val messageHandler = object : ApplicationMessageHandler {
        override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
            messageCallback.notify(MessageCallbackRequestField.MessageData(type, message))
        }
    }

    override suspend fun handle(request: Request) {
        // Clears QR and display state left over from a previous request on this instance.
        reset()

        // Must run before `readyDevice` and before the PIX command is built, because both read
        // `configurationService.session.terminal`.
        setSerialNumber(request)

        cancellationToken = request.cancellationToken

        // Must be known before `readyDevice`, which skips opening the PIN Pad when this is false.
        pinPadActAsDisplay = request.suitableDisplayOnPinPad()

        val amount = request.suitableAmount()
        val referenceId = request.suitableReferenceId()
        val metadata = request.suitableMetadata()

        setCallbacks(request)

        // Sits outside the `try` below. A `ZoopUnavailableConnectivityException` from here reaches
        // the caller of `handle` directly instead of going through `callback.fail`.
        readyDevice()

        pixCommand = EMVCommands.V6.PIX().apply {
            amount(amount.toInt())
            serialNumber(configurationService.session.terminal)
            timestamp(Clock.System.now().toEpochMilliseconds().toString())
            clientVersion(platformService.getApplicationVersion())
            referenceId(referenceId)
            metadata(metadata.ifEmpty { "" }.toString())
        }

        // The channel shares the request's cancellation token, so a cancel request is visible to
        // both the channel and `handleQRCode`.
        channel = zecService.openPOSEMVChannel().apply {
            this.cancellationToken = this@PixPayController.cancellationToken
        }

        try {
            try {
                pay()
            } catch (executionException: Throwable) {
                logService.error("DesktopPlugin", "Pix payment failed. Reason: ${executionException.message}")
                callback.fail(executionException)
            }
        } finally {
            // Cleanup runs whether `pay` finished or failed. The PIN Pad is closed with its own
            // command first, then the USB connection is released.
            if (terminal.isOpen) {
                terminal.execute(PinPadCommands.Close())
            }

            if (usbManager.isOpen) {
                usbManager.close()
            }
        }
    }

    private fun setSerialNumber(request: Request) {
        // The detected serial number is passed to `suitableSerialNumber`, which chooses the value
        // stored in the session.
        val serialNumber = SystemInfo().getSerialNumber()

        configurationService.session.terminal = request.suitableSerialNumber(serialNumber, logService)
    }

    private fun reset() {
        latestQrCodeData = ""
        pinPadActAsDisplay = false
        failedToDisplayQrCode = false
    }

    private fun setCallbacks(request: Request) {
        messageCallback = request.suitableMessageCallback()
        qrCodeCallback = request.suitableQRCodeCallback()
        transactionIdCallback = request.suitableTransactionIdCallback()
        callback = request.suitableCallback()
    }

    private fun readyDevice() {
        // A fresh terminal is created per request and wired to this controller's log service and
        // message handler.
        terminal = RemoteTerminal(usbManager, configurationService.session.terminal).apply {
            logService = this@PixPayController.logService
            applicationMessageEventHandler = messageHandler
        }

        if (!pinPadActAsDisplay) {
            logService.log("DesktopPlugin", "Skipping PIN Pad connection because it will not be used as display.")
            return
        }

        // The open block's result decides success: the connection counts as established only if
        // the PIN Pad `Open` command answers OK.
        val isConnected = usbManager.open {
            runBlocking {
                terminal.execute(PinPadCommands.Open()).isOk
            }
        }

        if (!isConnected) {
            throw ZoopUnavailableConnectivityException("The PinPad is not connected to the computer's USB port.")
        }
    }

    private suspend fun pay() {
        logService.log("DesktopPlugin", "Starting Pix flow.")
        logService.trace("DesktopPlugin", "Starting command: $pixCommand")

        // Starts with the PIX request. After that, each value sent is the status command that a
        // handler returned for the previous response.
        var command: EMVCommand = pixCommand

        try {
            while (true) {
                // Each response decides the next command to send. `END` is the only way out of the
                // loop; an exception from `ask` or a handler leaves it too, and `channel.close()`
                // runs either way.
                command = when (val response = channel.ask(command)) {
                    is EMVCommands.Shared.QRC -> handleQRCode(response)
                    is EMVCommands.Shared.CPS -> handleSuccessTransaction(response)
                    is EMVCommands.Shared.CPF -> handleFailedTransaction(response)
                    is EMVCommands.Shared.END -> break
                    else -> EMVCommands.Shared.PPComp_Status().apply {
                        // Any response type not listed above is answered with status byte 0x0D and
                        // empty data.
                        code(byteArrayOf(0x0D))
                        data(byteArrayOf())
                    }
                }
            }
        } finally {
            channel.close()
        }
    }

    private fun handleQRCode(command: EMVCommands.Shared.QRC): EMVCommand {
        val codeAndIdDelimiter = "@IDTRX:"
        // The payload has the form `<qr data>@IDTRX:<id>`. For example, "abc@IDTRX:42" gives data
        // "abc" and id "42". Without the delimiter the id is empty, and an empty data part means
        // the message is a ping.
        val commandParts = command.QRCode().split(codeAndIdDelimiter)

        val data = commandParts.first()
        val id = commandParts.getOrElse(1) { "" }
        val pinging = data.isEmpty()

        if (pinging) {
            logService.info("DesktopPlugin", "Pinging Pix response.")
        } else {
            logService.info("DesktopPlugin", "QR Code: $data")
            logService.info("DesktopPlugin", "Transaction ID: $id")

            // Both callbacks fire for every non-empty payload, even when it repeats the previous
            // one.
            qrCodeCallback.success(QRCodeCallbackRequestField.QRCodeData(data))
            transactionIdCallback.success(TransactionIdCallbackRequestField.transactionIdData(id))

            if (data != latestQrCodeData) {
                // Assigned before `createAndDisplayQrCode` runs, because `createQrCodeBytes`
                // renders this field.
                latestQrCodeData = data

                // When the PIN Pad is not a display, the `&&` short-circuits. No image is built
                // and the failure flag stays false.
                failedToDisplayQrCode = pinPadActAsDisplay && !runBlocking { createAndDisplayQrCode() }
            }
        }

        return EMVCommands.Shared.PPComp_Status().apply {
            // A non-ping always gets 0. A ping gets 13 if the last display attempt failed or
            // cancellation was requested, and 0 otherwise.
            val statusCode = when {
                !pinging -> 0
                failedToDisplayQrCode -> 13
                cancellationToken.isCancelRequested -> 13
                else -> 0
            }

            code(byteArrayOf(statusCode.toByte()))
            data(byteArrayOf())
        }
    }

    private suspend fun createAndDisplayQrCode(): Boolean {
        // Shows a progress text first. Errors here are only logged and do not stop image creation.
        notifyQrCodeGeneration()

        val qrCodeBytes = createQrCodeBytes()

        if (qrCodeBytes == null) {
            logService.warn("DesktopPlugin", "Could not create an image file for the Pix QR Code.")
            return false
        }

        return loadAndDisplayQrCodeImageFile(qrCodeBytes)
    }

    private suspend fun notifyQrCodeGeneration() {
        try {
            // The text after the six-character prefix is exactly 32 characters, the same width
            // that `handleFailedTransaction` pads to.
            terminal.execute(PinPadCommands.DisplayEx("DSP032    GERANDO         QR CODE     "))
        } catch (ex: Throwable) {
            logService.error("DesktopPlugin", "Failed to notify on Pix QR Code generation. Reason: ${ex.message}")
        }
    }

    /**
     * Scales any source image to a fixed 160x160 ARGB square, without keeping its aspect ratio.
     */
    private fun resizeImage(originalImage: BufferedImage): BufferedImage {
        val squareSide = 160

        val resizedImage = BufferedImage(squareSide, squareSide, BufferedImage.TYPE_INT_ARGB)

        val g2d: Graphics2D = resizedImage.createGraphics()
        g2d.drawImage(originalImage, 0, 0, squareSide, squareSide, null)
        // Releases the graphics context once drawing is finished.
        g2d.dispose()

        return resizedImage
    }

    private fun createQrCodeBytes(): ByteArray? {
        try {
            println(latestQrCodeData)
            // Rendering uses the current `latestQrCodeData`. Any failure in rendering, resizing or
            // PNG encoding falls through to the catch block and yields null.
            val originalImage = QRCode(latestQrCodeData).render().nativeImage() as BufferedImage
            val resizedImage = resizeImage(originalImage)

            val pngStream = ByteArrayOutputStream()
            ImageIO.write(resizedImage, "png", pngStream)

            return pngStream.toByteArray()
        } catch (ex: Throwable) {
            logService.error(
                "DesktopPlugin",
                "Failed to create an image file for the Pix QR Code. Reason: ${ex.message}",
            )

            return null
        }
    }

    private suspend fun loadAndDisplayQrCodeImageFile(qrCode: ByteArray): Boolean {
        // The file must be fully loaded before a display command can refer to it by name.
        val hasQrCodeImageBeenSavedToPinPad = loadQrCodeImageFileToPinPad(qrCode)

        if (!hasQrCodeImageBeenSavedToPinPad) {
            logService.warn("DesktopPlugin", "Could not load the image file for the Pix QR Code to the PIN Pad.")
            return false
        }

        val hasQrCodeImageBeenDisplayed = displayQrCodeOnPinPad()

        if (!hasQrCodeImageBeenDisplayed) {
            logService.warn("DesktopPlugin", "Could not display the image file for the Pix QR Code to the PIN Pad.")
            return false
        }

        return true
    }

    private suspend fun loadQrCodeImageFileToPinPad(qrCode: ByteArray): Boolean {
        // Steps run in order: init with size and CRC, then the data records, then the end command.
        // The sequence stops at the first step that fails.
        val startedFileLoad = startQrCodeBytesLoadToPinPad(qrCode)

        if (!startedFileLoad) {
            logService.warn("DesktopPlugin", "Could not start to load an image file to the PIN Pad.")
            return false
        }

        val hasQrCodeImageBeenSavedToPinPad = saveQrCodeIntoPinPad(qrCode)

        if (!hasQrCodeImageBeenSavedToPinPad) {
            logService.warn("DesktopPlugin", "Could not load the content of an image file to the PIN Pad.")
            return false
        }

        val endedQrCodeSave = endQrCodeSaveIntoPinPad()

        if (!endedQrCodeSave) {
            logService.warn("DesktopPlugin", "Could not end the loading of an image file to the PIN Pad.")
            return false
        }

        return true
    }

    private suspend fun startQrCodeBytesLoadToPinPad(qrCode: ByteArray): Boolean {
        val qrCodeImageCrc = try {
            // Narrowed to 16 bits and read as unsigned, so the stored CRC lies in 0..65535.
            CRC16.calculate(qrCode).toShort().toUShort()
        } catch (ex: Throwable) {
            logService.error("DesktopPlugin", "Failed to calculate the CRC16 of the image file. Reason: ${ex.message}")
            return false
        }

        val initMLI = PinPadCommands.MediaLoadInit().apply {
            fileName(PIX_QR_CODE_PIN_PAD_FILE_NAME)

            fileInfo.apply {
                // The declared size and CRC describe the same byte array that
                // `saveQrCodeIntoPinPad` then sends in blocks.
                fileSize = qrCode.size.toUInt()
                crc16 = qrCodeImageCrc
                fileType = ABECSMediaFileInfoParameter.FileType.PNG
            }
        }

        return try {
            val result = terminal.execute(initMLI)

            if (result is TerminalCommandExecutionResult.Fail) {
                logService.warn("DesktopPlugin", "Execution of `MLI` command was unsuccessful. Reason: ${result.message}")
            }

            result.isOk
        } catch (ex: Throwable) {
            logService.error("DesktopPlugin", "Failed to execute a `MLI` command on the PIN Pad. Reason: ${ex.message}")
            false
        }
    }

    private suspend fun saveQrCodeIntoPinPad(qrCode: ByteArray): Boolean {
        // The image is sent to the PIN Pad in blocks of at most 995 bytes.
        for (dataBlock in qrCode.asSequence().chunked(995).map { it.toByteArray() }) {
            val hasImageFileBlockBeenSavedToPinPad = loadImageFileDataBlockToPinPad(dataBlock)

            // Stops at the first rejected block. Later blocks are not sent.
            if (!hasImageFileBlockBeenSavedToPinPad) {
                return false
            }
        }

        return true
    }

    private suspend fun loadImageFileDataBlockToPinPad(dataBlock: ByteArray): Boolean {
        // Each record command carries one block; the order of calls keeps the blocks in file
        // order.
        val saveQrCodeImageDataBlockCommand = PinPadCommands.MediaLoadRecord().apply {
            fileDataBlock(dataBlock)
        }

        return try {
            val result = terminal.execute(saveQrCodeImageDataBlockCommand)

            if (result is TerminalCommandExecutionResult.Fail) {
                logService.warn("DesktopPlugin", "Execution of `MLR` command was unsuccessful. Reason: ${result.message}")
            }

            result.isOk
        } catch (ex: Throwable) {
            logService.error("DesktopPlugin", "Failed to execute a `MLR` command on the PIN Pad. Reason: ${ex.message}")
            false
        }
    }

    private suspend fun endQrCodeSaveIntoPinPad(): Boolean {
        return try {
            // Closes the load that `startQrCodeBytesLoadToPinPad` opened.
            val result = terminal.execute(PinPadCommands.MediaLoadEnd())

            if (result is TerminalCommandExecutionResult.Fail) {
                logService.warn("DesktopPlugin", "Execution of `MLE` command was unsuccessful. Reason: ${result.message}")
            }

            result.isOk
        } catch (ex: Throwable) {
            logService.error("DesktopPlugin", "Failed to end the loading of an image file to the PIN Pad. Reason: ${ex.message}")
            false
        }
    }

    private suspend fun displayQrCodeOnPinPad(): Boolean {
        return displayImageOnPinPad(PIX_QR_CODE_PIN_PAD_FILE_NAME)
    }

    private suspend fun displayImageOnPinPad(imageId: String): Boolean {
        // Refers to the image by the file name it was loaded under.
        val displayQRCodeCommand = PinPadCommands.DisplayFile().apply {
            fileName(imageId)
        }

        return try {
            val result = terminal.execute(displayQRCodeCommand)

            if (result is TerminalCommandExecutionResult.Fail) {
                logService.warn("DesktopPlugin", "Execution of `DSI` command was unsuccessful. Reason: ${result.message}")
            }

            result.isOk
        } catch (ex: Throwable) {
            logService.error(
                "DesktopPlugin",
                "Failed to display the image file with ID $imageId on the PIN Pad. Reason: ${ex.message}",
            )

            false
        }
    }

    private fun handleSuccessTransaction(command: EMVCommands.Shared.CPS): EMVCommand {
        // Receipts use '@' as a line separator. `sanitizeReceipt` turns each '@' into a newline,
        // so "A@B" becomes two lines.
        val sellerReceipt = command.vendorReceipt().sanitizeReceipt()
        val customerReceipt = command.customerReceipt().sanitizeReceipt()

        val transactionData = transactionParser.parseTransactionData(
            ParseTransactionData(sellerReceipt, customerReceipt, null),
        )

        // The parsed transaction is stored locally before the caller is told the payment
        // succeeded.
        val transactionEntity = transactionData.toEntity(configurationService.session.terminal)
        database.statement.insertTransaction(transactionEntity)
        callback.success(DesktopPluginPixPaymentResponse("", transactionData))

        if (pinPadActAsDisplay) {
            try {
                runBlocking {
                    terminal.execute(PinPadCommands.DisplayEx("DSP032   PAGAMENTO        APROVADO    "))
                    // The approval text stays visible for two seconds before the follow-up
                    // command.
                    delay(2.seconds)
                    terminal.execute(PinPadCommands.DisplayEx("DSP000"))
                }
            } catch (ex: Throwable) {
                logService.error("DesktopPlugin", "Failed to notify transaction success. Reason: ${ex.message}")
            }

            // Runs outside the display `try`, so the QR file is deleted even when showing the
            // approval text failed.
            runBlocking(::deleteQrCodeImageFileFromPinPad)
        }

        // Answers with status 0. The loop in `pay` keeps going until the channel sends `END`.
        return EMVCommands.Shared.PPComp_Status().apply {
            code(byteArrayOf(0x00))
            data(byteArrayOf())
        }
    }

    private fun CharSequence.sanitizeReceipt() = replace(Regex("@"), "\n")

    private fun handleFailedTransaction(command: EMVCommands.Shared.CPF): EMVCommand {
        // The channel's failure message becomes the exception passed to the caller's callback.
        val exception = ZoopPaymentException(command.message())
        logService.info("DesktopPlugin", "The Pix payment failed. ${exception.message}")

        callback.fail(exception)

        if (pinPadActAsDisplay) {
            try {
                runBlocking {
                    // The message is cut or padded to 32 characters. A 40-character message keeps
                    // its first 32, and "Recusado" gets 24 trailing spaces.
                    terminal.execute(PinPadCommands.DisplayEx("DSP032" + command.message().take(32).padEnd(32)))
                    delay(2.seconds)
                    terminal.execute(PinPadCommands.DisplayEx("DSP000"))
                }
            } catch (ex: Throwable) {
                logService.error("DesktopPlugin", "Failed to notify transaction failure. Reason: ${ex.message}")
            }

            // As on success, the image file is removed from the PIN Pad after the message is
            // shown.
            runBlocking(::deleteQrCodeImageFileFromPinPad)
        }

        return EMVCommands.Shared.PPComp_Status().apply {
            code(byteArrayOf(0x00))
            data(byteArrayOf())
        }
    }

    /**
     * Errors are logged and swallowed, and the command's result is not checked. A failed delete
     * never affects the payment outcome.
     */
    internal suspend fun deleteQrCodeImageFileFromPinPad() {
        try {
            terminal.execute(
                PinPadCommands.MediaDeleteFile().apply {
                    fileName(PIX_QR_CODE_PIN_PAD_FILE_NAME)
                },
            )
        } catch (ex: Throwable) {
            logService.error(
                "DesktopPlugin",
                "Failed to delete the Pix QR Code image file from the PIN Pad. Reason: ${ex.message}",
            )
        }
    }
}

/** The client version sent with charges, from the application data; the smart gateway sends it too. */
internal fun PlatformService.getApplicationVersion(): String {
    val applicationVersion = application.version

    val applicationPackage = application.id

    val welvetixPackagePattern = Regex("com.welvetix.*", RegexOption.IGNORE_CASE)

    // `find` matches anywhere in the id, and the pattern's dots match any character. For
    // example, an id containing "com.welvetix" or "comxwelvetix" both count.
    val isZoopApplication = welvetixPackagePattern.find(applicationPackage) != null

    return if (isZoopApplication) {
        val versions = applicationVersion.split(".")

        if (versions.count() == 3) {
            // For example, "1.2.3" becomes "1.002.003". The major part is never changed, since
            // its minimum length of 1 is already met.
            val (major, minor, patch) = versions

            "${major.padStart(1, '0')}.${minor.padStart(3, '0')}.${patch.padStart(3, '0')}"
        } else {
            "9.000.000"
        }
    } else {
        "9.000.000"
    }
}
