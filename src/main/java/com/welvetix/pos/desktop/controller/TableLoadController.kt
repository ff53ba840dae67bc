/*
 * Forces an EMV table load on a USB-attached PIN pad by sending a minimal charge command and
 * reacting to the table-related commands the gateway pushes back. handle runs a fixed sequence: it
 * resolves the callbacks, stores the terminal serial in the session, opens the USB link and PIN
 * pad, builds the charge command, and then connects the gateway. Each step relies on lateinit
 * fields or session values set by the steps before it. Table records (TLR) are buffered between
 * TLI and TLE and written as one batch; LOP reports success and CPF reports failure, and a
 * connection closed before either reports failure. The terminal and USB link are closed in a
 * finally block however the steps after connectToDevice end.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.pos.desktop.extension.fromCommand
import com.welvetix.pos.desktop.extension.suitableCallback
import com.welvetix.pos.desktop.extension.suitableMessageCallback
import com.welvetix.pos.desktop.extension.suitableSerialNumber
import com.welvetix.pos.desktop.requestBuilder.TableLoadResponse
import com.welvetix.pos.desktop.terminal.RemoteTerminal
import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.desktop.utils.runBlocking
import com.welvetix.pos.desktop.utils.SystemInfo
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.service.datastore.storage.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.exception.ZoopUnavailableConnectivityException
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.service.zec.emv.EMVCommands
import com.welvetix.pos.service.zec.emv.EMVTerminalGateway
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

class TableLoadController(
    private val usbManager: UsbInterface,
    private val zecService: ZECService,
    private val configurationService: ConfigurationService,
    private val logService: LogService,
    private val database: Database,
    private val transactionService: TransactionService
) : Controller {

    private lateinit var callback: CallbackCallable
    private lateinit var messageCallback: CallbackCallable
    private lateinit var chargeCommand: EMVCommands.V20.CHR
    private lateinit var gateway: EMVTerminalGateway
    internal lateinit var terminal: RemoteTerminal
    /**
     * Holds the entities built from TLR commands for one table, between a TLI and the matching
     * TLE. It is cleared on both TLI and TLE, so rows from one table never carry into the next.
     */
    private val tlrEntitiesCache = mutableListOf<TLREntity>()
    /**
     * Acquirer index of the latest TLR, which TLE uses to choose which stored table to replace. It
     * stays 0 if no TLR arrives.
     */
    private var currentTableIndex = 0

    /**
     * Shared by the terminal and the gateway so that display messages from both reach the
     * request's message callback. setCallbacks must run before any message arrives.
     */
    private val messageHandler = object : ApplicationMessageHandler {
        override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
            messageCallback.notify(MessageCallbackRequestField.MessageData(type, message))
        }
    }

    override suspend fun handle(request: Request) {
        // The order matters: connectToDevice and setChargeCommand read the serial that
        // setSerialNumber stores in the session, and setupGateway needs the terminal opened by
        // connectToDevice.
        setCallbacks(request)
        setSerialNumber(request)
        connectToDevice()
        try {
            setChargeCommand(request)
            setupGateway()
            loadTable()
        } finally {
            // Each close is guarded on its own, so a PIN pad that never opened gets no Close, and
            // the USB port is still released.
            if (terminal.isOpen) {
                terminal.execute(PinPadCommands.Close())
            }
            if (usbManager.isOpen) {
                usbManager.close()
            }
        }
    }

    private fun setCallbacks(request: Request) {
        callback = request.suitableCallback()
        messageCallback = request.suitableMessageCallback()
    }

    private fun setSerialNumber(request: Request) {
        val internalSerial = SystemInfo().getSerialNumber()
        // The serial derived from the request and the machine's own serial is stored in the shared
        // session, where the terminal, the charge command and every database entity read it.
        configurationService.session.terminal = request.suitableSerialNumber(internalSerial, logService)
    }

    private fun connectToDevice() {
        terminal = RemoteTerminal(usbManager, configurationService.session.terminal).apply {
            this.logService = this@TableLoadController.logService
            this.applicationMessageEventHandler = messageHandler
            this.forceTableLoad = true
        }

        // The PIN pad Open command runs inside open's block through runBlocking, because the block
        // cannot suspend. Its isOk result decides isConnected.
        val isConnected = usbManager.open {
            runBlocking { terminal.execute(PinPadCommands.Open()).isOk }
        }

        if (!isConnected) throw ZoopUnavailableConnectivityException("The PinPad is not connected to the computer's USB port.")
    }

    private fun setChargeCommand(request: Request) {
        // A credit charge of amount 1 in one installment; the logs in loadTable tie it to forcing
        // the table load.
        this.chargeCommand = EMVCommands.V20.CHR().apply {
            amount(1)
            paymentType(Option.CREDIT.code)
            installments(1)
            responseMode(1)
            timestamp(Clock.System.now().toEpochMilliseconds().toString())
            serialNumber(configurationService.session.terminal)
        }
    }

    private fun setupGateway() {
        val channel = zecService.openPOSEMVChannel()
        gateway = zecService.connectGateway(channel, terminal, database).apply {
            setMessageHandler(this@TableLoadController.messageHandler)
        }
    }

    private suspend fun loadTable() {
        // Set once LOP or CPF has reported the outcome through the callback.
        var outcomeReported = false
        // One handler is bound to all seven command classes and dispatches on the concrete type.
        gateway.bindGroup(arrayOf(
            EMVCommands.Shared.CPF::class,
            EMVCommands.Shared.LOP::class,
            EMVCommands.Shared.END::class,
            EMVCommands.Shared.TLI::class,
            EMVCommands.Shared.TLR::class,
            EMVCommands.Shared.TLE::class,
            EMVCommands.Shared.DWK::class
        )) { command ->
            when (command) {
                is EMVCommands.Shared.CPF -> handleTableLoadFailed(command).also { outcomeReported = true }
                is EMVCommands.Shared.LOP -> {
                    database.statement.insertLopData(LOPEntity(
                        configurationService.session.terminal,
                        command.creditProducts(),
                        command.creditProductsLength(),
                        command.debitProducts(),
                        command.debitProductsLength(),
                    ))
                    // Success is reported only after the LOP product data has been stored.
                    handleTableLoadSuccessful()
                    outcomeReported = true
                }
                is EMVCommands.Shared.DWK -> {
                    database.statement.insertDwkData(DWKEntity(
                        configurationService.session.terminal,
                        command.encryptionMode().toInt(),
                        command.publicKey(),
                        command.publicKeyExponent()
                    ))
                }
                is EMVCommands.Shared.TLI -> tlrEntitiesCache.clear()
                is EMVCommands.Shared.TLR -> {
                    // The last TLR wins. For example, TLRs for acquirer 2 and then 3, followed by
                    // TLE, replace the stored table for index 3.
                    currentTableIndex = command.acquirer().toInt()
                    val tlrEntity = TLREntity().fromCommand(command, configurationService.session.terminal, gateway.realAcquirer)
                    tlrEntitiesCache.add(tlrEntity)
                }
                is EMVCommands.Shared.TLE -> {
                    // Existing rows for this terminal and index are deleted before the cache is
                    // inserted, so a reload replaces the table instead of duplicating it.
                    transactionService.open(database)
                        .deleteTableLoad(configurationService.session.terminal, currentTableIndex)
                    database.statement.insertTableRecord(tlrEntitiesCache)
                    tlrEntitiesCache.clear()
                }
                is EMVCommands.Shared.END -> handleFlowEnd()
            }
            // The handler returns null for every bound command.
            null
        }

        // A closed connection during startCommand, as after LOP or CPF terminated the gateway, is
        // reported as a failure only when neither has reported the outcome; loadTable then returns
        // normally and handle goes on to its finally block.
        try {
            logService.trace("DesktopPlugin", "forceTableLoad - charge command: $chargeCommand")
            logService.log("DesktopPlugin", "forceTableLoad - going to pay")
            gateway.startCommand(chargeCommand)
        } catch (e: ZoopClosedConnectionException) {
            if (!outcomeReported) callback.fail(e)
        }
    }

    private suspend fun handleTableLoadSuccessful() {
        callback.success(TableLoadResponse("load table successfully"))
        finishSuccessTableLoad()
    }

    private suspend fun finishSuccessTableLoad() {
        messageHandler.handle(ApplicationMessageHandler.MessageType.Display, "Tabelas Atualizadas")
        // Uses the format DSP + three-digit length + text, the same format handleTableLoadFailed
        // builds. The text after DSP032 is exactly 32 characters.
        terminal.execute(PinPadCommands.DisplayEx("DSP032   TABELAS       ATUALIZADAS    "))
        // Keeps the message on screen for two seconds before the display is reset and the gateway
        // terminated.
        delay(2000)

        // A single blank character, following the same length prefix.
        terminal.execute(PinPadCommands.DisplayEx("DSP001 "))
        gateway.terminate()
    }

    private suspend fun handleTableLoadFailed(command: EMVCommands.Shared.CPF) {
        val exception = ZoopPaymentException(command.message())
        // For example, the message "ERRO" gives "DSP004ERRO". The same text goes to the fail
        // callback and to the PIN pad display.
        val commandInput = "DSP${command.message().length.toString().padStart(3, '0')}${command.message()}"
        callback.fail(exception)
        finishFailedTableLoad(commandInput)
    }

    private suspend fun finishFailedTableLoad(commandInput: String) {
        terminal.execute(PinPadCommands.DisplayEx(commandInput))
        delay(2000)

        terminal.execute(PinPadCommands.DisplayEx("DSP001 "))
        gateway.terminate()
    }

    /**
     * Unlike the LOP and CPF paths, which await terminate, the bound handler returns without
     * waiting for the gateway to finish.
     */
    private fun handleFlowEnd() {
        // Terminates the gateway asynchronously in the global scope
        GlobalScope.launch {
            gateway.terminate()
        }
    }
}
