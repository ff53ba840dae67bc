/*
 * Runs one card payment on a USB PIN pad. handle reads the request's callbacks and serial number,
 * checks the terminal key, opens the device, builds the SCR charge command and prepares the EMV
 * gateway, then starts the charge. While the charge runs, the gateway passes shared commands to
 * the callback registered in setBinding. That callback caches and stores table, key and product
 * data, records the FPS/FPF outcome, and reports CPS/CPF results through the request callback.
 * Those branches share mutable fields (TLR cache, table index, success flag, FPS id), so their
 * results depend on the order the gateway sends commands: TLI before TLR before TLE, and FPS
 * before CPS and END.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.pos.desktop.extension.fromCommand
import com.welvetix.pos.desktop.extension.suitableAmount
import com.welvetix.pos.desktop.extension.suitableCallback
import com.welvetix.pos.desktop.extension.suitableInstallments
import com.welvetix.pos.desktop.extension.suitableMessageCallback
import com.welvetix.pos.desktop.extension.suitableMetadata
import com.welvetix.pos.desktop.extension.suitableOption
import com.welvetix.pos.desktop.extension.suitableReferenceId
import com.welvetix.pos.desktop.extension.suitableSerialNumber
import com.welvetix.pos.desktop.extension.toEntity
import com.welvetix.pos.desktop.requestBuilder.PayResponse
import com.welvetix.pos.desktop.terminal.KeyValidator
import com.welvetix.pos.desktop.terminal.RemoteTerminal
import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.desktop.utils.SystemInfo
import com.welvetix.pos.desktop.utils.runBlocking
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.service.datastore.storage.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.exception.ZoopPaymentException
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
import com.welvetix.pos.service.zec.emv.EMVSmartTerminalGateway
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request

import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

/**
 * terminal is public and mutable. handle overwrites its keyIndex, logService and message handler
 * on every request, so none of those survive between runs.
 */
internal class PayController(
    private val usbManager: UsbInterface,
    private val zecService: ZECService,
    private val configurationService: ConfigurationService,
    private val transactionParser: TransactionParser,
    private val logService: LogService,
    private val database: Database,
    private val transactionService: TransactionService,
    var terminal: RemoteTerminal
) : Controller {
    /**
     * Assigned in handle and handed to the gateway in setupGateway, so it must be set before
     * setupGateway runs.
     */
    private lateinit var cancellationToken: Request.CancellationToken
    private lateinit var callback: CallbackCallable
    private lateinit var messageCallback: CallbackCallable
    private lateinit var gateway: EMVSmartTerminalGateway
    /**
     * Set only by FPS and read by CPS, where it replaces the transaction id parsed from the
     * receipts. handle clears it, so if no FPS arrived in this request the parsed id is kept.
     */
    private var fpsTransactionId: String? = null
    private lateinit var superChargeCommand: EMVCommands.V24.SCR
    /**
     * handle resets this to false, FPS sets it to true and FPF sets it to false. END checks it to
     * decide whether it must clear the PIN pad itself, since the CPS path already terminates the
     * gateway.
     */
    private var transactionSuccess = false
    /**
     * Holds the acquirer of the most recent TLR. TLE deletes the stored table load only for this
     * index.
     */
    private var currentTableIndex = 0
    /**
     * Collects TLR rows between a TLI and its closing TLE, then is persisted and emptied.
     */
    private val tlrEntitiesCache = mutableListOf<TLREntity>()
    /**
     * Chosen from the request in setupSuperChargeCommand. Its code goes into the SCR command, and
     * the same value is passed to the receipt parser on CPS.
     */
    private var paymentType = Option.UNKNOWN

    /**
     * Forwards gateway and terminal messages to the request's message callback. messageCallback is
     * lateinit, so setCallbacks must run before the first message arrives.
     */
    private val messageHandler = object : ApplicationMessageHandler {
        override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
            messageCallback.notify(
                MessageCallbackRequestField.MessageData(type, message)
            )
        }
    }

    /**
     * The steps run in a fixed order because each depends on the previous one. Callbacks come
     * first so failures can be reported, the device must be open before the gateway can use the
     * terminal, and SCR must exist before pay sends it.
     */
    override suspend fun handle(request: Request) {
        logService.log("DesktopPlugin", "handling payment request")
        this.cancellationToken = request.cancellationToken
        this.transactionSuccess = false
        this.fpsTransactionId = null
        this.setCallbacks(request)
        this.setSerialNumber(request)
        val keyValidator = KeyValidator(usbManager, logService, configurationService)
        val (keyIndex, keyCheckError) = keyValidator.handle()
        this.terminal.setKeyIndex(keyIndex)
        // A key-check response is reported as a failure and ends the request before the device is
        // opened for the charge.
        keyCheckError?.let { this.callback.fail(it); return }
        this.connectToDevice()

        // Every step after the device is open is inside the try, so the PIN pad and USB are closed
        // whether the setup or the charge returns or throws.
        try {
            this.setupSuperChargeCommand(request)
            this.setupGateway()
            this.pay()
        } finally {
            if (this.terminal.isOpen) {
                this.terminal.execute(PinPadCommands.Close())
            }
            if (this.usbManager.isOpen) {
                this.usbManager.close()
            }
        }
    }

    private fun setSerialNumber(request: Request) {
        // suitableSerialNumber receives the local system's serial number as its fallback. The
        // result becomes the session terminal id that every later database call keys on.
        configurationService.session.terminal = request
            .suitableSerialNumber(SystemInfo().getSerialNumber(), logService)
    }

    private fun setCallbacks(request: Request) {
        callback = request.suitableCallback()
        messageCallback = request.suitableMessageCallback()
    }

    private fun connectToDevice() {

        this.terminal.logService = this.logService
        this.terminal.applicationMessageEventHandler = this.messageHandler
        // The USB open call receives a check that sends PinPadCommands.Open synchronously and
        // reports whether it returned OK. A false result aborts the request with a connectivity
        // exception.
        this.usbManager.open { runBlocking { this.terminal.execute(PinPadCommands.Open()).isOk } }.also { connected ->
            if (!connected) throw ZoopUnavailableConnectivityException("The PinPad is not connected to the computer's USB port.")
        }
    }

    private fun setupSuperChargeCommand(request: Request) {
        val amount = request.suitableAmount()
        val installments = request.suitableInstallments()
        val referenceId = request.suitableReferenceId()
        val metadata = request.suitableMetadata()
        this.paymentType = request.suitableOption()

        // Builds the single charge command that pay sends. The serial number is read from the
        // session, so setSerialNumber must already have run.
        this.superChargeCommand = EMVCommands.V24.SCR().apply {
            this.amount(amount)
            this.installments(installments)
            this.paymentType(this@PayController.paymentType.code)
            this.serialNumber(this@PayController.configurationService.session.terminal)
            this.responseMode(1)
            // The timestamp is the current epoch time in milliseconds, written as a decimal string
            // such as "1700000000000".
            this.timestamp(Clock.System.now().toEpochMilliseconds().toString())
            this.referenceId(referenceId)
            // An empty metadata map becomes an empty string. Otherwise the map's toString form is
            // sent, for example {a=1} becomes "{a=1}".
            this.metadata(metadata.takeIf { it.keys.isNotEmpty() }?.toString() ?: "")
        }
    }


    private fun setupGateway() {
        // The channel and terminal are passed as lambdas, so the gateway reaches them on demand
        // rather than receiving them at construction.
        zecService.connectSmartGateway(
            { this.zecService.openPOSEMVChannel() },
            { this.terminal },
            this.database
        ).also {
            it.setMessageHandler(this.messageHandler)
            it.cancellationToken = this.cancellationToken
            this.gateway = it
        }
        // Loads persisted tables, LOP and DWK into the new gateway. It must follow the gateway
        // assignment above, because it writes to this.gateway.
        setSuperChargeData()
    }

    private suspend fun pay() {
        // The bindings must be registered before startCommand, or the replies to the charge would
        // reach no handler.
        this.setBinding()
        this.logService.log("DesktopPlugin", "starting payment with ${this.superChargeCommand}")
        this.gateway.startCommand(this.superChargeCommand)
    }

    private fun setBinding() {
        // The lambda's return value is sent back as a reply. Only ECC returns a command; every
        // other branch returns null.
        this.gateway.bindGroup(arrayOf(
            EMVCommands.Shared.TLI::class,
            EMVCommands.Shared.TLR::class,
            EMVCommands.Shared.TLE::class,
            EMVCommands.Shared.DWK::class,
            EMVCommands.Shared.LOP::class,
            EMVCommands.Shared.END::class,
            EMVCommands.Shared.FPS::class,
            EMVCommands.Shared.FPF::class,
            EMVCommands.Shared.CPS::class,
            EMVCommands.Shared.CPF::class,
            EMVCommands.Shared.ECC::class
        )) { command ->
            when (command) {
                is EMVCommands.Shared.ECC -> {
                    println("payController ECC command")
                    this.handleECC()
                }

                is EMVCommands.Shared.TLI -> {
                    // TLI marks the start of a new table load, so rows left over from an earlier
                    // load are dropped.
                    this.tlrEntitiesCache.clear()
                    null
                }

                is EMVCommands.Shared.TLR -> {
                    // Each TLR overwrites the index, so TLE later uses the acquirer of the last
                    // row received.
                    this.currentTableIndex = command.acquirer().toInt()
                    TLREntity()
                        .fromCommand(command, this@PayController.configurationService.session.terminal, this@PayController.gateway.realAcquirer)
                        .let(tlrEntitiesCache::add)
                    null
                }

                is EMVCommands.Shared.TLE -> {
                    messageHandler.handle(
                        ApplicationMessageHandler.MessageType.Display,
                        "Processando"
                    )
                    // Removes the old stored load for this terminal and index before the new rows
                    // are inserted.
                    transactionService
                        .open(database)
                        .deleteTableLoad(configurationService.session.terminal, currentTableIndex)
                    // The new rows also replace the gateway's in-memory table. A contactlessAction
                    // of "1" sets ecc to true, and acquirer 3 becomes "03".
                    gateway.tableRecord =
                        tlrEntitiesCache.map {
                            EMVSmartTerminalGateway.TableRecord(
                                registryId = it.registryId,
                                requiredEmvTags = it.requiredEmvFlags,
                                optionalEmvTags = it.optionalEmvFlags,
                                contactlessEnabled = it.contactlessAction.compareTo("1") == 0,
                                acquirer = it.acquirer.toString().padStart(2, '0'),
                                aidSize = it.aidSize,
                                aid = it.aid,
                                applicationType = it.applicationType.toString().padStart(2, '0'),
                                realAcquirer = it.realAcquirer
                            )
                        }
                    // The cache is persisted first and cleared afterwards, so the next TLI/TLR
                    // sequence starts empty.
                    database.statement.insertTableRecord(tlrEntitiesCache)
                    tlrEntitiesCache.clear()
                    null
                }

                is EMVCommands.Shared.DWK -> {
                    val dwkEntity = DWKEntity(
                        id = configurationService.session.terminal,
                        encryptionMode = command.encryptionMode().toInt(),
                        publicKey = command.publicKey(),
                        publicKeyExponent = command.publicKeyExponent(),
                    )
                    // Stored by serial number so a later request's setSuperChargeData can reload
                    // it. The gateway copy takes effect in this session.
                    database.statement.insertDwkData(dwkEntity)
                    gateway.dwk = EMVSmartTerminalGateway.DWKData(
                        encryptionMode = command.encryptionMode().toInt(),
                        publicKey = command.publicKey(),
                        publicKeyExponent = command.publicKeyExponent(),
                    )
                    null
                }

                is EMVCommands.Shared.LOP -> {
                    val lopEntity = LOPEntity(
                        id = configurationService.session.terminal,
                        creditProducts = command.creditProducts(),
                        creditProductsLength = command.creditProductsLength(),
                        debitProducts = command.debitProducts(),
                        debitProductsLength = command.debitProductsLength(),
                    )
                    // Same pattern as DWK: persisted for later sessions and applied to the running
                    // gateway.
                    database.statement.insertLopData(lopEntity)
                    gateway.lop = EMVSmartTerminalGateway.LOPData(
                        creditProductsLength = command.creditProductsLength().toInt(),
                        creditProducts = command.creditProducts(),
                        debitProductsLength = command.debitProductsLength().toInt(),
                        debitProducts = command.debitProducts(),
                    )
                    null
                }

                is EMVCommands.Shared.END -> {
                    this.logService.log("DesktopPlugin", "payment ended")
                    // END arrives for both outcomes. The handler clears the PIN pad only when no
                    // FPS marked the charge successful.
                    this.handleEndCommand()
                    null
                }
                //Operations successful
                is EMVCommands.Shared.FPS -> {
                    // The success flag and transaction id are only recorded here. The receipt,
                    // database write and callback happen on CPS.
                    this.transactionSuccess = true
                    this.fpsTransactionId = command.transactionId.toString()
                    null
                }

                is EMVCommands.Shared.FPF -> {
                    this.transactionSuccess = false
                    null
                }

                is EMVCommands.Shared.CPS -> {
                    this.logService.log("DesktopPlugin", "cps called")
                    // Receipts go to the parser together with the FPS id, if any was recorded.
                    this.handleChargeProcessingSuccessful(
                        command.vendorReceipt(),
                        command.customerReceipt()
                    )
                    null
                }

                is EMVCommands.Shared.CPF -> {
                    this.handleChargeProcessingFailed(command.message())
                    null
                }

                else -> null
            }
        }
    }

    /**
     * Asks the PIN pad for user-entered data, passing 3 and 5 as the minimal and maximal entry and
     * 30 as the timeout. The entry is then returned to the gateway as a PPComp_Status reply.
     */
    private fun handleECC(): EMVCommand {
        val response = PinPadCommands.GetUserData().apply {
            this.messageIndex(0x0C.toByte())
            this.userDataMinimalEntry(0x03.toByte())
            this.userDataMaximalEntry(0x05.toByte())
            this.userDataEntryTimeout(30.toByte())
        }.run {
            // Any exception from the terminal becomes a Fail result, so this method returns a
            // reply instead of throwing.
            runBlocking {
                try {
                    terminal.execute(this@run)
                } catch (e: Throwable) {
                    logService.error("DesktopPlugin", "Failed to execute a `GCD` command on the PIN Pad. Reason: ${e.message}")
                    TerminalCommandExecutionResult.Fail()
                }
            }
        }

        val cvv = (response as? TerminalCommandExecutionResult.OK)?.output
        // A missing or empty entry sends empty data with code 0x0D. Otherwise the entered text's
        // bytes are sent with code 0x00.
        val userDataStatus = if (cvv.isNullOrEmpty()) 0x0D.toByte() else 0x00.toByte()
        return EMVCommands.Shared.PPComp_Status().apply {
            this.data((cvv?.takeIf(String::isNotEmpty) ?: "").toByteArray())
            this.code(byteArrayOf(userDataStatus))
        }
    }

    private suspend fun handleChargeProcessingSuccessful(
        vendorReceipt: String,
        customerReceipt: String
    ) {
        // Both receipts and the payment type are parsed into transaction data. The FPS id, if
        // present, takes priority over the parsed one.
        val transactionData = transactionParser.parseTransactionData(
            ParseTransactionData(
                vendorReceipt,
                customerReceipt,
                this.paymentType
            )
        )
        transactionData.transactionId = fpsTransactionId ?: transactionData.transactionId
        val transactionEntity = transactionData.toEntity(configurationService.session.terminal)
        // The transaction is stored before the caller is notified, then the PIN pad is cleared and
        // the gateway terminated.
        database.statement.insertTransaction(transactionEntity)
        this.callback.success(PayResponse(transaction = "", transactionData = transactionData))
        this.finishSuccessTransaction()
    }

    private suspend fun finishSuccessTransaction() {
        // Shows the approval screen for two seconds, prompts for card removal, clears the display
        // and terminates the gateway.
        terminal.execute(PinPadCommands.DisplayEx("DSP032   TRANSACAO        APROVADA     "))
        delay(2000)
        terminal.execute(PinPadCommands.RemoveCard("RMC032   TRANSACAO        APROVADA    "))
        terminal.execute(PinPadCommands.DisplayEx("DSP000"))
        this.gateway.terminate()
    }

    private suspend fun handleChargeProcessingFailed(errorMessage: String) {
        // The exception message has its whitespace runs collapsed, so "  Card   declined " becomes
        // "Card declined". The PIN pad instead shows the raw text with a three-digit length
        // prefix: "NEGADA" gives "DSP006NEGADA".
        val message = errorMessage.trim().replace("\\s+".toRegex(), " ")
        val paymentException = ZoopPaymentException(message)
        val length = errorMessage.length.toString().padStart(3, '0')
        val response = "DSP$length$errorMessage"
        this.callback.fail(paymentException)

        this.finishFailedTransaction(response)
    }

    /**
     * Shows the message for two seconds. The gateway is not terminated here; the END branch
     * handles that.
     */
    private suspend fun finishFailedTransaction(message: String) {
        terminal.execute(PinPadCommands.DisplayEx(message))
        delay(2000)
    }

    private suspend fun handleEndCommand() {
        // After a successful charge, finishSuccessTransaction has already cleared the PIN pad and
        // terminated the gateway, so END does nothing.
        if (this.transactionSuccess) return

        terminal.execute(PinPadCommands.RemoveCard("RMC000"))
        terminal.execute(PinPadCommands.DisplayEx("DSP000"))

        this.gateway.terminate()
    }

    /**
     * Restores the data that earlier sessions stored for this terminal. A null table query leaves
     * an empty list, and missing LOP or DWK rows leave those gateway fields null.
     */
    private fun setSuperChargeData() {
        gateway.tableRecord =
            ArrayList<EMVSmartTerminalGateway.TableRecord>().also { tableRecord ->
                database.statement
                    .getTableRecord(configurationService.session.terminal)
                    ?.forEach { entity ->
                        if (entity.serialNumber == configurationService.session.terminal)
                            // Only rows whose serial number equals the session terminal are kept,
                            // and acquirer and applicationType are zero-padded to two digits as in
                            // TLE.
                            tableRecord.add(
                                EMVSmartTerminalGateway.TableRecord(
                                    registryId = entity.registryId,
                                    requiredEmvTags = entity.requiredEmvFlags,
                                    optionalEmvTags = entity.optionalEmvFlags,
                                    applicationType = entity.applicationType.toString()
                                        .padStart(2, '0'),
                                    aidSize = entity.aidSize,
                                    aid = entity.aid,
                                    contactlessEnabled = entity.contactlessAction.compareTo("1") == 0,
                                    acquirer = entity.acquirer.toString().padStart(2, '0'),
                                    realAcquirer = entity.realAcquirer
                                )
                            )
                    }
            }

        gateway.lop =
            database.statement.getLopData(configurationService.session.terminal)?.let {
                EMVSmartTerminalGateway.LOPData(
                    creditProductsLength = it.creditProductsLength.toInt(),
                    creditProducts = it.creditProducts,
                    debitProductsLength = it.debitProductsLength.toInt(),
                    debitProducts = it.debitProducts
                )
            }
        gateway.dwk =
            database.statement.getDwkData(configurationService.session.terminal)?.let {
                EMVSmartTerminalGateway.DWKData(
                    encryptionMode = it.encryptionMode,
                    publicKey = it.publicKey,
                    publicKeyExponent = it.publicKeyExponent
                )
            }
    }
}
