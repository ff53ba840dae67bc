/*
 * Runs a card-payment void on a USB-attached PIN pad by driving an EMV gateway that emits terminal
 * commands back to this controller. handle stores the request's cancellation token and callbacks,
 * sets the session terminal serial, opens the device, builds the gateway, and then starts the VOL
 * command. The commands the gateway emits are routed through handlers bound in setBinding. VTL
 * asks the caller to pick a transaction and answers with a status, VTS and VTF report the outcome,
 * LOP, DWK, TLI, TLR and TLE persist terminal tables, and END terminates the gateway. The lateinit
 * fields are valid only after handle has set them, and every handler relies on that order.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.collection.VoidTransaction
import com.welvetix.pos.desktop.extension.fromCommand
import com.welvetix.pos.desktop.extension.suitableCallback
import com.welvetix.pos.desktop.extension.suitableMessageCallback
import com.welvetix.pos.desktop.extension.suitableSerialNumber
import com.welvetix.pos.desktop.extension.suitableVoidTransactionCallback
import com.welvetix.pos.desktop.requestBuilder.VoidResponse
import com.welvetix.pos.desktop.terminal.RemoteTerminal
import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.desktop.utils.SystemInfo
import com.welvetix.pos.desktop.utils.runBlocking
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.service.datastore.storage.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.exception.ZoopUnavailableConnectivityException
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.transactionparser.ParseTransactionData
import com.welvetix.pos.service.transactionparser.TransactionParser
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.emv.EMVCommand
import com.welvetix.pos.service.zec.emv.EMVCommands
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.DWK
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.END
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.LOP
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.PPComp_Status
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.SMS
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLE
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLI
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLR
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VOL
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VTF
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VTL
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VTS
import com.welvetix.pos.service.zec.emv.EMVTerminalGateway
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.CardBrand
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request
import kotlin.reflect.KClass

import kotlinx.coroutines.delay

/**
 * Per-request state lives in mutable fields that each call to handle overwrites, so one instance
 * serves one void at a time.
 */
class VoidController(
    private val configurationService: ConfigurationService,
    private val usbManager: UsbInterface,
    private val zecService: ZECService,
    private val logService: LogService,
    private val database: Database,
    private val transactionParser: TransactionParser,
    private val transactionService: TransactionService,
    internal var terminal: RemoteTerminal,
) : Controller {
    /**
     * Assigned only inside handle; reading any of these before handle has set them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cancellationToken: Request.CancellationToken
    private lateinit var callback: CallbackCallable
    private lateinit var messageCallback: CallbackCallable
    private lateinit var voidTransactionCallback: CallbackCallable
    private lateinit var voidCommand: EMVCommands.Shared.VOL
    private lateinit var gateway: EMVTerminalGateway

    /**
     * Holds the TLR rows between a TLI, which clears it, and a TLE, which writes it and clears it
     * again, so each table load is stored with one insert.
     */
    private val tlrEntitiesCache: MutableList<TLREntity> = mutableListOf()

    /**
     * Acquirer of the most recent TLR; TLE uses it to choose which stored table load to delete,
     * and it keeps its previous value (initially 0) if no TLR arrived.
     */
    private var currentTableIndex: Int = 0

    /**
     * The terminal and the gateway share this handler, and it forwards their display messages to
     * the request's message callback, so messageCallback must be set first.
     */
    private val messageHandler = object : ApplicationMessageHandler {
        override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
            messageCallback.notify(MessageCallbackRequestField.MessageData(type, message))
        }
    }

    /**
     * Callbacks are set before connecting because messageHandler uses messageCallback, and the
     * gateway needs both the token and the opened terminal; the cleanup below runs for every step
     * after the device is open.
     */
    override suspend fun handle(request: Request) {
        this.cancellationToken = request.cancellationToken
        setCallbacks(request)
        setSerialNumber(request)

        setVoidCommand(request)
        connectToDevice()

        try {
            setupGateway()
            runVoid()
        } finally {
            // Each close is guarded by an isOpen check, so a side that is already closed is
            // skipped.
            if (terminal.isOpen) terminal.execute(PinPadCommands.Close())
            if (usbManager.isOpen) usbManager.close()
        }
    }

    /**
     * The machine serial is passed to suitableSerialNumber together with the log service, and the
     * result becomes the session terminal that keys the LOP, DWK and TLR rows and the table
     * deletion.
     */
    private fun setSerialNumber(request: Request) {
        val internalSerial = SystemInfo().getSerialNumber()
        configurationService.session.terminal = request.suitableSerialNumber(internalSerial, logService)
    }

    private fun connectToDevice() {
        terminal.logService = this.logService
        terminal.applicationMessageEventHandler = this.messageHandler
        // The block opens the PIN pad synchronously through runBlocking, and isConnected is
        // whatever usbManager.open returns after running it.
        val isConnected = usbManager.open { runBlocking { terminal.execute(PinPadCommands.Open()).isOk } }
        // Thrown before the try in handle, so the close logic there does not run for this failure.
        if (!isConnected) throw ZoopUnavailableConnectivityException("The PinPad is not connected to the computer's USB port.")
    }

    private fun setCallbacks(request: Request) {
        this.callback = request.suitableCallback()
        this.messageCallback = request.suitableMessageCallback()
        this.voidTransactionCallback = request.suitableVoidTransactionCallback()
    }

    private fun setVoidCommand(request: Request) {
        // The request is not read; the VOL is built with no fields and started as-is by runVoid.
        voidCommand = VOL()
    }

    private fun setupGateway() {
        // Setup Emv Gateway
        val channel = zecService.openPOSEMVChannel()
        // The gateway gets the same message handler and cancellation token as the terminal and the
        // request, so caller cancellation reaches the EMV flow.
        val newGateway = zecService.connectGateway(channel, terminal, database)
        newGateway.setMessageHandler(messageHandler)
        this.logService.info("DesktopPlugin", "terminal type ${terminal.type} of family ${terminal.family}")
        newGateway.cancellationToken = this.cancellationToken
        this.gateway = newGateway
    }

    private suspend fun runVoid() {
        // Handlers must be bound before startCommand, or commands the gateway emits early would
        // have no handler.
        setBinding()
        this.logService.trace("DesktopPlugin", "void command: $voidCommand")
        this.logService.log("DesktopPlugin", "going to void")
        try {
            // Any exception other than a closed connection propagates to handle, which still
            // closes the devices.
            this.gateway.startCommand(voidCommand)
        } catch (e: ZoopClosedConnectionException) {
            // a closed connection ends the void flow without an error
        }
    }

    private fun setBinding() {
        val boundCommandClasses: Array<KClass<*>> = arrayOf(
            VTS::class,
            VTF::class,
            VTL::class,
            LOP::class,
            DWK::class,
            END::class,
            TLR::class,
            TLI::class,
            TLE::class,
            SMS::class,
        )

        // Only the VTL branch yields a command; every other bound type and the else branch return
        // null.
        gateway.bindGroup(boundCommandClasses) {
            when (it) {
                is VTS -> {
                    handleVoidProcessingSuccessful(it)
                    null
                }

                is VTF -> {
                    handleVoidProcessingFailed(it)
                    null
                }

                is VTL -> handleTransactionList(it)

                is LOP -> {
                    val entity = LOPEntity(
                        configurationService.session.terminal,
                        it.creditProducts(),
                        it.creditProductsLength(),
                        it.debitProducts(),
                        it.debitProductsLength(),
                    )

                    // Stored under the session terminal, so LOP data is tied to the serial chosen
                    // in setSerialNumber.
                    database.statement.insertLopData(entity)
                    null
                }

                is DWK -> {
                    val entity = DWKEntity(
                        configurationService.session.terminal,
                        it.encryptionMode().toInt(),
                        it.publicKey(),
                        it.publicKeyExponent(),
                    )

                    database.statement.insertDwkData(entity)
                    null
                }

                is TLI -> {
                    // A TLI opens a new table load, so rows left from an unfinished load are
                    // dropped.
                    tlrEntitiesCache.clear()
                    null
                }

                is TLR -> {
                    this.currentTableIndex = it.acquirer().toInt()
                    val entity = TLREntity().fromCommand(it, configurationService.session.terminal, this.gateway.realAcquirer)
                    tlrEntitiesCache.add(entity)
                    null
                }

                is TLE -> {
                    // The existing load for this terminal and acquirer index is deleted before the
                    // cached rows are inserted, so the new load replaces the old one instead of
                    // being added to it.
                    transactionService.open(database).deleteTableLoad(configurationService.session.terminal, currentTableIndex)
                    database.statement.insertTableRecord(tlrEntitiesCache)
                    tlrEntitiesCache.clear()
                    null
                }

                is END -> {
                    handleFlowEnd(it)
                    null
                }

                else -> null
            }
        }
    }

    private suspend fun handleVoidProcessingSuccessful(command: VTS) {
        // Only the two receipts are parsed (the third argument is null), and the parsed data is
        // then passed to the transaction service's cancelTransaction before the success callback
        // gets it.
        val transactionDataFromReceipt = transactionParser.parseTransactionData(
            ParseTransactionData(command.vendorReceipt(), command.customerReceipt(), null)
        )
        val transactionData =
            transactionService.open(database).cancelTransaction(transactionDataFromReceipt)

        callback.success(VoidResponse("", transactionData))
        // The caller is notified before the PIN pad shows the result, so a failure while showing
        // it cannot undo the reported success.
        finishSuccessVoid()
    }

    private suspend fun finishSuccessVoid() {
        // Display text is DSP, a three-digit length and the text; here 032 matches the
        // 32-character padded message, and DSP000 below clears the screen.
        terminal.execute(PinPadCommands.DisplayEx("DSP032    TRANSACAO       CANCELADA   "))
        // Keeps the message on screen for two seconds before the remove-card prompt replaces it.
        delay(2000)
        terminal.execute(
            PinPadCommands.RemoveCard("RMC032    TRANSACAO       CANCELADA   ")
        )
        terminal.execute(PinPadCommands.DisplayEx("DSP000"))
        // Only the success path terminates the gateway here; the failure path leaves termination
        // to the END handler.
        gateway.terminate()
    }

    private suspend fun handleVoidProcessingFailed(command: VTF) {
        val errorMessage = command.message()
        // Whitespace is trimmed and collapsed for the exception, so "  CARTAO   INVALIDO " becomes
        // "CARTAO INVALIDO", while the display uses the raw text.
        val error = errorMessage
            .trim()
            .replace("\\s+".toRegex(), " ")

        callback.fail(ZoopPaymentException(error))

        // The raw message length is padded to three digits, so "NEGADA" becomes "DSP006NEGADA";
        // padStart never truncates, so a length of 1000 or more gives four digits.
        finishFailedTransaction("DSP${errorMessage.length.toString().padStart(3, '0')}$errorMessage")
    }

    private suspend fun finishFailedTransaction(displayMessage: String) {
        terminal.execute(PinPadCommands.DisplayEx(displayMessage))
        delay(2000)
        // RMC000 asks for card removal with an empty message.
        terminal.execute(PinPadCommands.RemoveCard("RMC000"))
        terminal.execute(PinPadCommands.DisplayEx("DSP000"))
    }

    private suspend fun handleFlowEnd(command: END) {
        gateway.terminate()
    }

    private suspend fun handleTransactionList(command: VTL): EMVCommand {
        val userInput = parseVoidTransaction(command)

        voidTransactionCallback.notify(userInput)

        val selectedTransaction =
            try {
                // Suspends until the caller picks a transaction; a timeout becomes a null
                // selection after the callback's fail is called, and other exceptions propagate.
                userInput.getSelected()
            } catch (e: ZoopTimeoutException) {
                this.logService.warn("DesktopPlugin", "timed out on selecting transaction")
                voidTransactionCallback.fail(e)

                null
            }

        selectedTransaction?.let { transaction ->
            this.logService.info("DesktopPlugin", "transaction ${transaction.id} selected to void")
        }

        // Status code 0 with the chosen id means go ahead, and 13 with empty data means nothing
        // was selected.
        return PPComp_Status().apply {
            code(
                when (selectedTransaction) {
                    // non-zero status: no transaction was selected
                    null -> byteArrayOf(13)

                    else -> byteArrayOf(0)
                }
            )
            // The id is sent as UTF-8 bytes; when nothing is selected the data is empty.
            data(selectedTransaction?.id?.encodeToByteArray() ?: byteArrayOf())
        }
    }

    /**
     * Skips a six-character header, splits the rest on '|' and takes each group of six fields as
     * one transaction.
     */
    private fun parseVoidTransaction(
        command: VTL
    ): UserSelection<VoidTransaction> {
        val table = command.payload

        this.logService.log("DesktopPlugin", "VTL payload: ${command.payload}")

        // For example, a header followed by "1000|251224|O|B|1530|77" yields one entry with
        // amount 1000, date 251224, time 1530 and id 77.
        return UserSelection(
            table
                .substring(6)
                .split('|')
                .asSequence()
                .chunked(6)
                .map {
                    VoidTransaction(
                        amount = it[0],
                        date = it[1],
                        option = Option.from(it[2]),
                        cardBrand = CardBrand.from(it[3]),
                        time = it[4],
                        id = it[5],
                    )
                }.toList()
        )
    }
}
