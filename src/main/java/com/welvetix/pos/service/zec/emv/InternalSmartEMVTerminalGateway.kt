/*
 * Wraps an internal EMV terminal gateway obtained from the ZEC service and replaces it whenever
 * resetGateway runs. Handlers, action bindings and ordinary commands are forwarded to the current
 * gateway, and bindings are also kept in a list so each replacement gateway receives them again.
 * Transaction commands are handled here instead: a sale runs a fixed first phase of terminal
 * commands and stores each output in a field, then picks a finishing path from the
 * confirmation-table record's command kind. The finishing methods read those fields, so start must
 * run before them. Two TLV response parsers and a card-output check complete the file.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.desktop.controller.getApplicationVersion
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CardApplicationHandler
import com.welvetix.pos.type.CreditOptionsMenuEventHandler
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.RequestUserInputHandler
import com.welvetix.pos.utils.ExpirationDateService
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.type.TimeoutManager
import com.welvetix.pos.exception.ZoopNetworkException
import com.welvetix.pos.exception.ZoopSystemUnavailableException
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.exception.ZoopUnavailableConnectivityException
import com.welvetix.pos.type.Option
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserInputType
import com.welvetix.pos.collection.UserInput
import java.util.UUID
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.TerminalType
import com.welvetix.pos.terminal.PinPadCommand

/**
 * Smart-terminal gateway that builds its inner gateway from the factories and the ZEC service at
 * construction and hands every non-transaction command to it.
 * Holds per-transaction state, so each payment reuses the same fields and overwrites the previous
 * values.
 */
@Suppress("MagicNumber")
internal class InternalSmartEMVTerminalGateway(private val zecService: ZECService,
                                               private val channelFactory: () -> EMVChannel,
                                               private val terminalFactory: () -> Terminal,
                                               private val platformService: PlatformService,
                                               private val database: Database) : EMVSmartTerminalGateway() {
    /**
     * Replaced by each resetGateway call; the isInitialized checks below let setters and binders
     * run before the first gateway exists.
     */
    internal lateinit var gateway: InternalEMVTerminalGateway
    /**
     * Written only by assembleSuperchargeFromCommand; startForcedTableLoad reads it, so assembly
     * must come first.
     */
    private lateinit var superChargeCommand: EMVCommands.V25.SCR

    /**
     * Reads the gateway's value and falls back to the first table record's realAcquirer when that
     * is null. Writes go only to the current gateway, which is why resetGateway assigns it again
     * after swapping gateways.
     */
    override var realAcquirer: Int?
        get() = gateway.realAcquirer ?: tableRecord?.firstOrNull()?.realAcquirer
        set(value) {
            gateway.realAcquirer = value
        }

    /**
     * Not stored here; it always reads from and writes to whichever gateway is current.
     */
    override var cancellationToken: Request.CancellationToken?
        get() = gateway.cancellationToken
        set(value) {
            gateway.cancellationToken = value
        }

    private val expirationDateService = ExpirationDateService()
    /**
     * Every logging call uses a safe call, so nothing is logged while this is null.
     */
    var logService: LogService? = null
    var configurationService: ConfigurationService? = null
    var transactionService: TransactionService? = null

    private lateinit var channel: EMVChannel

    /**
     * Unique transaction identifier.
     *
     * @property transactionUniqueIdentifier The identifier of the current payment (transaction).
     */
    private lateinit var transactionUniqueIdentifier: String

    /**
     * Application type.
     *
     * @property applicationType The application type used to make the payment.
     */
    private var applicationType: Int = 0
    /**
     * 60000 ms, which is 60 seconds.
     */
    private val timeoutInUserInput = 60000L
    /**
     * Volatile so that a write made on the payment thread at the end of finishPaymentSmartTerminal
     * is visible to other threads.
     */
    @Volatile
    var paymentFlowFinished: Boolean = false
    /**
     * The first value is the customer receipt and the second is the vendor receipt; they are read
     * only when re-confirmation succeeds.
     */
    lateinit var receiptData: Pair<String, String>
    lateinit var fncCommandOutput: String
    private val converter = EMVToPinPadCommandConverter()

    // Actions bound so far; they are bound again to every gateway created by resetGateway
    private val boundActions = mutableListOf<Pair<KClass<*>, suspend (Any) -> EMVCommand?>>()

    /**
     * Answers.
     *
     * @property dwkPanOutput The DWK pan output.
     * @property getCardOutput Card related data.
     * @property goOnChipOutput EMV chip data.
     */
    private lateinit var dwkPanOutput: String
    /**
     * Set only when the flow ends with a successful read, so reading it after a failed flow
     * throws.
     */
    private lateinit var getCardOutput: String
    private lateinit var goOnChipOutput: String
    private lateinit var getTimeStampOutput: String
    private lateinit var initialCommand: EMVCommand
    /**
     * Entry mode output.
     *
     * @property entryMode The card read method used.
     */
    private var entryMode: String = ""
    /**
     * Set by requestCreditOption to 99 when installments are chosen and 1 otherwise, then passed
     * to cardApplicationTypeHandler.
     */
    private var creditOption: Int = 0
    /**
     * When true, the payment type argument is kept for a single installment instead of being
     * derived from applicationType.
     */
    internal var isMagstripe: Boolean = false
    private var currentSubCommandIndex = 0
    private lateinit var currentSubCommand: EMVCommand

    /**
     * Blocks the constructing thread until the first gateway is connected; if connectGateway
     * throws, construction fails.
     */
    init {
        runBlocking {
            resetGateway()
        }
    }

    /**
     * Each call takes a fresh channel and terminal from the factories. The old gateway is
     * terminated only after its replacement is connected, and only its channel is disabled. The
     * stored bindings are replayed before the swap, so the new gateway is fully set up when it
     * becomes visible.
     */
    internal suspend fun resetGateway() {
        channel = channelFactory.invoke()
        val newTerminal = terminalFactory.invoke()

        // The cast throws ClassCastException if the service returns any other gateway type.
        val newGateway = zecService.connectGateway(
                channel = channel,
                terminal = newTerminal,
                database = database) as InternalEMVTerminalGateway

        newGateway.setMessageHandler(applicationMessageHandler)
        newGateway.setUserInputHandler(requestUserInputHandler)
        newGateway.setCreditOptionsMenuHandler(creditOptionsMenuEventHandler)
        newGateway.setCardApplicationHandler(cardApplicationTypeHandler)

        // False only on the call from init, when there is no previous gateway to stop.
        if (::gateway.isInitialized) {
            runBlocking {
                gateway.terminate(
                        disableTerminal = false,
                        disableChannel = true,
                        disableConnection = false)
            }
        }

        boundActions.forEach {
            newGateway.bind(it.first, it.second)
        }


        gateway = newGateway
        // Assigned after the swap because the setter writes into the gateway that is current at
        // that moment.
        realAcquirer = tableRecord?.firstOrNull()?.realAcquirer
    }

    /**
     * The handler is stored in the superclass so that later gateways get it from resetGateway, and
     * it is also applied to the current gateway if one exists.
     */
    override fun setMessageHandler(handler: ApplicationMessageHandler?) {
        super.setMessageHandler(handler)
        if (::gateway.isInitialized)
            gateway.setMessageHandler(handler)
    }

    override fun setUserInputHandler(handler: RequestUserInputHandler?) {
        super.setUserInputHandler(handler)
        if (::gateway.isInitialized)
            gateway.setUserInputHandler(handler)
    }

    override fun setCardApplicationHandler(handler: CardApplicationHandler?) {
        super.setCardApplicationHandler(handler)
        if (::gateway.isInitialized)
            gateway.setCardApplicationHandler(handler)
    }

    override fun setCreditOptionsMenuHandler(handler: CreditOptionsMenuEventHandler?) {
        super.setCreditOptionsMenuHandler(handler)
        if (::gateway.isInitialized)
            gateway.setCreditOptionsMenuHandler(handler)
    }

    /**
     * True only from the end of start's command sequence until processTransaction resets it.
     */
    var firstPhaseSuccessful: Boolean = false

    /**
     * When true, a table load is forced even if hasNeededData holds; it is cleared before the
     * load, so each setting causes one load.
     */
    private var isGtsInvalid = false

    /**
     * The binding is recorded before the gateway check, so an action bound before any gateway
     * exists still reaches every gateway created later.
     */
    override fun bind(target: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        boundActions.add(target to action)
        if (::gateway.isInitialized) {
            gateway.bind(target, action)
        }
    }

    /**
     * The list and the current gateway both keep the original action, so unbindGroup can find it.
     */
    override fun bindGroup(targets: Array<KClass<*>>, action: suspend (Any) -> EMVCommand?) {
        targets.forEach { boundActions.add(it to action) }
        if (::gateway.isInitialized) {
            gateway.bindGroup(targets, action)
        }
    }

    override fun dryRun(command: EMVCommand) {
        gateway.dryRun(command)
    }

    /**
     * Removes only the stored pairs that have this target and an equal action, so a later reset
     * will not bind them again.
     */
    override fun unbind(target: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        gateway.unbind(target, action)
        boundActions.removeAll { it.first == target && it.second == action }
    }

    override fun unbindGroup(targets: Array<KClass<*>>, action: suspend (Any) -> EMVCommand?) {
        gateway.unbindGroup(targets, action)
        targets.forEach {
            boundActions.removeAll { pair -> pair.first == it && pair.second == action }
        }
    }
/*
 * Turns an incoming charge command into a V25.SCR command and starts the supercharge flow with it.
 * startCommand stores the command, builds superChargeCommand through
 * assembleSuperchargeFromCommand, and checks the inherited hasNeededData flag. If that flag is
 * false, or isGtsInvalid is set, it runs startForcedTableLoad and checks again. The forced load
 * sends a V20.CHR, copied from the assembled SCR, through the wrapped gateway and waits on a
 * 15-second co-timeout. If data is still missing, a CPF message is dry-run and the charge flow is
 * finished instead of started.
 */

    override suspend fun startCommand(command: EMVCommand) {
        logService?.log("ZoopFoundationPlugin", "LOP $lop")
        logService?.log("ZoopFoundationPlugin", "DWK $dwk")
        logService?.log("ZoopFoundationPlugin", "TLR $tableRecord")

        initialCommand = command

        // Must run before startForcedTableLoad, which copies fields from superChargeCommand;
        // unsupported types or over-long metadata throw here, before any table load.
        assembleSuperchargeFromCommand(command)
        if (!hasNeededData || isGtsInvalid) {
            isGtsInvalid = false
            //FORCE TABLE LOAD
            startForcedTableLoad()
            //FORCE TABLE LOAD
            if (!hasNeededData) {
                logService?.trace("ZoopFoundationPlugin", "Missing data for SCR after table load")
                // Second check after the load: the user gets a retry message and the flow ends
                // without startSuperChargeFlow.
                gateway.dryRun(
                    EMVCommands.Shared.CPF().apply {
                        message("Falha em obter parâmetros, tente novamente")
                    }
                )
                finishChargeFlow()
                return
            }
        }
        startSuperChargeFlow(superChargeCommand.paymentType().toInt())
    }

    /**
     * Copies the shared charge fields from one of four accepted command types into a fresh SCR.
     * Any other type throws ZoopException.
     */
    private fun assembleSuperchargeFromCommand(command: EMVCommand) {
        val scr = EMVCommands.V25.SCR()
        when {
            command is EMVCommands.V20.CHR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V20.CHR")
                scr.amount(command.amount())
                scr.installments(command.installments())
                scr.paymentType(command.paymentType())
                scr.responseMode(command.responseMode())
                scr.timestamp(command.timestamp())
                scr.serialNumber(command.serialNumber())
                // V20 and V22 commands carry no referenceId or metadata, so the SCR is always
                // marked as having none.
                scr.hasMetadata(0)
            }

            command is EMVCommands.V22.CHR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V22.CHR")
                scr.amount(command.amount())
                scr.installments(command.installments())
                scr.paymentType(command.paymentType())
                scr.responseMode(command.responseMode())
                scr.timestamp(command.timestamp())
                scr.serialNumber(command.serialNumber())
                scr.hasMetadata(0)
            }

            command is EMVCommands.V24.SCR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V24.SCR")
                // The limit is checked on the source before anything is copied: 512 characters
                // passes, 513 throws.
                if (command.metadata().length > 512) {
                    throw ZoopException("Metadata length can´t be longer than 512 characters")
                }
                scr.amount(command.amount())
                scr.installments(command.installments())
                scr.paymentType(command.paymentType())
                scr.responseMode(command.responseMode())
                scr.timestamp(command.timestamp())
                scr.serialNumber(command.serialNumber())
                scr.referenceId(command.referenceId())
                scr.metadata(command.metadata())

                // Derived from the copied metadata, for example "" gives 0 and "abc" gives 1.
                val hasMetadata =
                    if (scr.metadata().isEmpty()) {
                        0
                    } else {
                        1
                    }
                scr.hasMetadata(hasMetadata)
            }

            command is EMVCommands.V25.SCR -> {
                logService?.log("ZoopFoundationPlugin", "EMVCommands.V25.SCR")
                if (command.metadata().length > 512) {
                    throw ZoopException("Metadata length can´t be longer than 512 characters")
                }
                scr.amount(command.amount())
                scr.installments(command.installments())
                scr.paymentType(command.paymentType())
                scr.responseMode(command.responseMode())
                scr.timestamp(command.timestamp())
                scr.serialNumber(command.serialNumber())
                scr.referenceId(command.referenceId())
                scr.metadata(command.metadata())

                val hasMetadata =
                    if (scr.metadata().isEmpty()) {
                        0
                    } else {
                        1
                    }
                scr.hasMetadata(hasMetadata)
            }

            else -> throw ZoopException("not allowed command ${command::class.qualifiedName}")
        }
        // Assigned only after the when succeeds, so a throw leaves any earlier superChargeCommand
        // in place.
        superChargeCommand = scr
    }

    private suspend fun startForcedTableLoad() {
        logService?.info(
            "ZoopFoundationPlugin",
            "Doesn't have data for SCR, starting forceTableLoad"
        )
        // 15_000 is passed to TimeoutManager for the wait at the end of this method.
        val timeout = TimeoutManager(15_000).createCoTimeout()

        // Set on the wrapped gateway's terminal and not reset in this method.
        gateway.terminal.forceTableLoad = true

        // The handler signals the timeout when any of the six listed table-load commands arrives,
        // then passes the command on unchanged.
        gateway.bindGroup(
            arrayOf(
                EMVCommands.Shared.OPN::class,
                EMVCommands.Shared.GDU::class,
                EMVCommands.Shared.GIN::class,
                EMVCommands.Shared.TLR::class,
                EMVCommands.Shared.TLX::class,
                EMVCommands.Shared.LOP::class,
            )
        ) { command ->
            // A table load command arrived, so the wait below can end
            timeout.sign()
            command as EMVCommand
        }
        // Only six fields are copied, so referenceId and metadata from a V24 or V25 source are not
        // sent.
        val chr = EMVCommands.V20.CHR()
        chr.amount(superChargeCommand.amount())
        chr.paymentType(superChargeCommand.paymentType())
        chr.installments(superChargeCommand.installments())
        chr.responseMode(superChargeCommand.responseMode())
        chr.timestamp(superChargeCommand.timestamp())
        chr.serialNumber(superChargeCommand.serialNumber())
        try {
            gateway.startCommand(chr)
        } catch (e: ZoopClosedConnectionException) {
            // A closed connection is logged and swallowed, so startCommand continues to the second
            // hasNeededData check.
            timeout.sign()
            logService?.log("ZoopFoundationPlugin", e.message.toString())
            timeout.waitForSignal()
            return
        } catch (e: Throwable) {
            // Other failures signal the timeout and then rethrow, so they propagate out of
            // startCommand.
            timeout.sign()
            throw e
        }

        // Reached only after a successful send; it waits for the handler above to signal.
        timeout.waitForSignal()
    }


/*
 * Runs the supercharge (SCR) payment step. It merges card data collected earlier (DWK, GCR and GOC
 * outputs, entry mode) with the resolved payment type, installments and amount into the SCR
 * command, then starts that command on the wrapped gateway. The lateinit fields must be assigned
 * before startSuperChargeFlow runs, or reading them throws UninitializedPropertyAccessException.
 * On failure it either shows a message on the terminal and finishes the flow, finishes
 * asynchronously, or rethrows to the caller, depending on the exception type and the channel
 * state.
 */

    /**
     * Starts the supercharge (`SCR`) payment flow: fills the `SCR` command with the
     * payment values, sends it to the terminal and handles any failure.
     */
    private suspend fun startSuperChargeFlow(paymentType: Int) {
        logService?.info("ZoopFoundationPlugin", "Starting SCR payment")

        val applicationVersion = platformService.getApplicationVersion()

        transactionUniqueIdentifier = getUniqueTransactionIdentifier()

        // A false result finishes the flow and returns before any field is written to the SCR
        // command.
        val canStartSCR = processScrSubCommands(paymentType)

        if (!canStartSCR) {
            finishChargeFlow()
            return
        }

        // User-entered installments take priority over the value already on the command.
        val installments: Long = userInputInstallments ?: superChargeCommand.installments()

        logService?.info("ZoopFoundationPlugin", "Installments: $installments")
        logService?.info("ZoopFoundationPlugin", "Payment type: $paymentType")

        // For example, magstripe with 3 installments gives CREDIT_WITH_INSTALLMENTS. Chip with
        // applicationType 1 and 1 installment gives CREDIT. Any applicationType other than 1 on
        // chip gives DEBIT, whatever the installment count.
        val paymentTypeFromGcr: Int = if (isMagstripe) {
            if (installments == 1L) {
                paymentType
            } else {
                Option.CREDIT_WITH_INSTALLMENTS.code
            }
        } else if (applicationType == 1 && installments == 1L) {
            Option.CREDIT.code
        } else if (applicationType == 1 && installments > 1L) {
            Option.CREDIT_WITH_INSTALLMENTS.code
        } else {
            Option.DEBIT.code
        }

        logService?.info("ZoopFoundationPlugin", "Payment type from GCR: $paymentTypeFromGcr")

        superChargeCommand.dwkOutput(dwkPanOutput)
        // Each output's length is sent alongside the output itself.
        superChargeCommand.gcrLength(getCardOutput.length)
        superChargeCommand.gocLength(goOnChipOutput.length)
        // Requires a version string of at least 9 characters; a shorter one throws here, outside
        // the try, so the exception reaches the caller.
        superChargeCommand.clientVersion(applicationVersion.substring(0, 9))
        superChargeCommand.entryMode(entryMode)
        superChargeCommand.gcrOutput(getCardOutput)
        superChargeCommand.gocOutput(goOnChipOutput)
        // Requires an identifier of at least 30 characters, for the same reason.
        superChargeCommand.uniqueIdentifier(transactionUniqueIdentifier.substring(0, 30))
        superChargeCommand.paymentType(paymentTypeFromGcr)
        superChargeCommand.installments(installments)

        // Without user input, the command's current amount is written back unchanged.
        superChargeCommand.amount(userInputAmount ?: superChargeCommand.amount())

        logService?.info("ZoopFoundationPlugin", "Starting SCR command with params $superChargeCommand")

        // The handler is bound before the command starts, so FPS, FPF, END and RMC events raised
        // during the command reach defaultMEventHandler.
        gateway.bindGroup(
            arrayOf(
                EMVCommands.Shared.FPS::class,
                EMVCommands.Shared.FPF::class,
                EMVCommands.Shared.END::class,
                EMVCommands.Shared.RMC::class
            ),

            // Handles the FPS, FPF, END and RMC events.
            {
                defaultMEventHandler(it) as EMVCommand?
            }
        )

        logService?.log("ZoopFoundationPlugin", "transaction unique identifier: $transactionUniqueIdentifier")

        try {
            val message = ErrorMessage("Enviando transação", "    ENVIANDO       TRANSACAO    ")
            sendMessageToTerminal(message)

            gateway.startCommand(superChargeCommand)
        } catch (e: ZoopException) {
            logService?.log("ZoopFoundationPlugin", "catch ZoopException ${e.stackTraceToString()}")

            when (e) {
                is ZoopUnavailableConnectivityException -> {
                    // Notify the user about the transaction failure.
                    val cpf = EMVCommands.Shared.CPF().apply {
                        message("Falha de conexão")
                    }

                    // Passes a CPF command carrying the failure text to dryRun, then ends the
                    // flow.
                    gateway.dryRun(cpf)

                    finishChargeFlow()
                }

                is ZoopTimeoutException,
                is ZoopSystemUnavailableException,
                is ZoopNetworkException,
                is ZoopClosedConnectionException -> {
                    val superchargeWasSent = gateway.channel.superChargeWasSent
                    logService?.log("ZoopFoundationPlugin", "superchargeWasSent? $superchargeWasSent")

                    val isAlive = gateway.channel.isAlive
                    logService?.log("ZoopFoundationPlugin", "is channel alive? $isAlive")

                    // Finishes asynchronously only when the channel is still alive and the
                    // supercharge was already sent. Otherwise the exception is rethrown to the
                    // caller; a throw inside a catch block skips the Throwable catch below.
                    if (isAlive && superchargeWasSent) {
                        asyncFinishIfNecessary()
                    } else {
                        throw e
                    }
                }

                else -> {
                    throw e
                }
            }
        } catch (e: Throwable) {
            // Reached by any non-Zoop exception thrown while sending the message or starting the
            // command.
            logService?.error("ZoopFoundationPlugin", "Failed in SCR with exception ${e.stackTraceToString()}")

            // Notify the user about the transaction failure.
            val cpf = EMVCommands.Shared.CPF().apply {
                message("Falha na transação")
            }

            gateway.dryRun(cpf)

            finishChargeFlow()
        }
    }

/*
 * Finishes an EMV smart-terminal charge whose payment flow did not complete, and then closes the
 * terminal session. If the first phase succeeded, it asks the ZEC service to confirm again;
 * otherwise it asks for a revert. It reports the outcome on the terminal through dry runs on the
 * wrapped gateway, then closes and terminates it. State is shared through mutable fields set
 * before the finish runs, and the lateinit ones throw if read unassigned.
 */

    // Reverts or re-confirms an unfinished payment, then closes and terminates the terminal session.
    private suspend fun asyncFinishIfNecessary() {
        // On cancellation, finishChargeFlow handles everything, and the close, terminate and flag
        // reset below are skipped.
        if (cancellationToken?.isCancelRequested == true) {
            finishChargeFlow()
        } else {
            // The flags select the case: unfinished without a first phase means revert, and
            // unfinished with a first phase means re-confirm. A finished flow goes straight to
            // closing.
            if (!paymentFlowFinished && !firstPhaseSuccessful) {
                logService?.log("ZoopFoundationPlugin", "!paymentFlowFinished")
                sendMessageToTerminal(
                    ErrorMessage(
                        "Enviando reversão",
                        "    ENVIANDO        REVERSAO    ",
                    )
                )
                // False means the revert call failed or threw ZoopException, so the
                // deferred-reversal message is shown; true shows the failure message.
                if (!finishAsynchronously()) {
                    gateway.dryRun(
                        EMVCommands.Shared.CPF().apply { message("Transação será revertida em até 1 hora") }
                    )
                } else {
                    gateway.dryRun(
                        EMVCommands.Shared.CPF().apply { message("Falha na transação") }
                    )
                }
            } else if (!paymentFlowFinished && firstPhaseSuccessful) {
                sendMessageToTerminal(
                    ErrorMessage(
                        "Reenviando confirmação",
                        "   REENVIANDO     CONFIRMACAO   ",
                    )
                )
                if (!finishAsynchronously()) {
                    gateway.dryRun(
                        EMVCommands.Shared.CPF().apply { message("Necessário checar transação no dashboard") }
                    )
                } else {
                    logService?.log("ZoopFoundationPlugin", "ran CPS from async finish")
                    val cps = EMVCommands.Shared.CPS()
                    cps.customerReceipt(receiptData.first)
                    cps.vendorReceipt(receiptData.second)
                    gateway.dryRun(cps)
                }
            }
            // Runs in every non-cancelled case, including when the flow had already finished.
            gateway.terminal.execute(PinPadCommands.Close("CLO000"))
            gateway.terminate()
            // Clears the flags after termination so they do not carry into the next charge.
            resetFinishTransactionParameters()
        }
    }

    // Confirms the transaction if the first phase succeeded, otherwise reverts it; returns whether the call succeeded.
    private suspend fun finishAsynchronously(): Boolean {
        var result = false
        // Only ZoopException is caught and logged, leaving result false; other exceptions
        // propagate to the caller.
        if (firstPhaseSuccessful) {
            try {
                result =
                    zecService.confirmScrAsynchronously(
                        "confirm",
                        fncCommandOutput,
                        transactionUniqueIdentifier
                    )
            } catch (e: ZoopException) {
                logService?.error(
                    "ZoopFoundationPlugin",
                    "Failed in confirm with exception ${e.stackTraceToString()}"
                )
            }
        } else {
            try {
                result =
                    zecService.revertScrAsynchronously(
                        "revert",
                        "timeout",
                        transactionUniqueIdentifier
                    )
            } catch (e: ZoopException) {
                logService?.error(
                    "ZoopFoundationPlugin",
                    "Failed in revert with exception ${e.stackTraceToString()}"
                )
            }
        }
        return result
    }

    /**
     * Leaves receiptData and fncCommandOutput untouched.
     */
    private fun resetFinishTransactionParameters() {
        firstPhaseSuccessful = false
        paymentFlowFinished = false
    }

/*
 * Drives a card payment on an EMV terminal through an ordered chain of sub-command flows: open,
 * get timestamp, define working key, get card, then go-on-chip. Each flow returns a Boolean, and
 * the first false ends the chain with false. The get-card output sets the application type that
 * chooses which prompts follow. When the payment started with card insertion, the amount is asked
 * for and, in some cases, a credit option and installments too, with the chosen credit option
 * stored in shared fields before chip processing.
 */


    private suspend fun processScrSubCommands(paymentType: Int) : Boolean {
        // Parses the first two characters of creditProducts (e.g. "03…" gives 3) and falls back to
        // debitProducts when creditProducts is shorter than two characters.
        val acquirer = if (lop!!.creditProducts.length >= 2) {
            Integer.parseInt(lop!!.creditProducts.substring(0,2))
        } else {
            Integer.parseInt(lop!!.debitProducts.substring(0,2))
        }

        if (!executeOpenFlow(0)) {
            return false
        }

        // An all-zero timestamp means the gateway must be reset and the initial command restarted.
        if (!executeGetTimeStampFlow(acquirer)) {
            return false
        } else if (getTimeStampOutput == "0000000000") {
            resetGateway()
            isGtsInvalid = true
            startCommand(initialCommand)
            return false
        }

        if (!executeDefineWKPanFlow()) {
            return false
        }

        if (!executeGetCardFlow(acquirer, paymentType)) {
            return false
        }

        // Reads the characters at indexes 3 and 4 of the get-card output, so "ABC01…" yields 1.
        applicationType = getCardOutput.substring(3, 5).toInt()

        // For a card-inserted payment, type 0 shows a message on the terminal and stops the chain.
        if (paymentStartedByCardInserted && applicationType == 0) {
            gateway.dryRun(EMVCommands.Shared.CPF().apply { message("Inicie a venda pelo menu") })
            return false
        }

        cardApplicationTypeHandler?.handle(Option.fromBc(applicationType))

        if (paymentStartedByCardInserted) {
            if (!requestUserInput(UserInputType.AMOUNT)) {
                return false
            }
        }

        /**
         * Requests for the credit configuration option and the number of installments,
         * as we are in chip.
         */
        if (paymentStartedByCardInserted && applicationType == 1 && userInputAmount!! >= 1000) {
            // Reached only for type 1 with userInputAmount of at least 1000, so an amount of 999
            // goes straight to go-on-chip.
            if(!requestCreditOption()) {
                return false
            }
            cardApplicationTypeHandler?.handle(Option.fromBc(creditOption))
            if (isCreditWithInstallments) {
                if (!requestUserInput(UserInputType.INSTALLMENTS)) {
                    return false
                }

            }
        }

        return executeGoOnChipFlow(getCardOutput)

    }

    /**
     * Shows a two-entry menu through the handler, then reads the chosen index.
     */
    private suspend fun requestCreditOption(): Boolean {

        val input = UserSelection(
            listOf(
                MenuOptionsData("À vista", 0),
                MenuOptionsData("Parcelado", 1)
            )
        )

        creditOptionsMenuEventHandler?.handle(input)

        var selected: Int?

        try {
            selected = input.getSelected()?.index
            // A null selection also gives false here, leaving creditOption at 1.
            isCreditWithInstallments = selected == 1
            creditOption = if(isCreditWithInstallments) 99 else 1
        } catch (e: ZoopTimeoutException) {
            logService?.warn("ZoopFoundationPlugin", "timed out on userInput installments")
            selected = null
        }

        // With no selection, the terminal shows a cancel message if cancellation was requested and
        // a failure message otherwise.
        if (selected == null) {
            if(this.cancellationToken?.isCancelRequested == true) {
                sendMessageToTerminal(ErrorMessage("Operação cancelada","   OPERACAO CANCELADA   "))
            } else {
                sendMessageToTerminal(ErrorMessage("Falha na transação", "   FALHA NA TRANSACAO   "))
            }
        }
        return selected != null
    }


/*
 * Sends a working-key definition command to the terminal and keeps its output, and formats the
 * current local date and time as two digit strings. The command takes encryption mode, public key
 * and exponent from getDwk(), and the converter turns it into a terminal command. On failure a
 * message naming the error code is shown through gateway.dryRun and false is returned.
 */

    private suspend fun executeDefineWKPanFlow(): Boolean {
        val dwk = EMVCommands.Shared.DWK().apply {
            // Each !! throws if getDwk() returns null.
            encryptionMode(dwk!!.encryptionMode)
            publicKey(dwk!!.publicKey)
            publicKeyExponent(dwk!!.publicKeyExponent)
        }

        val dwkCommand = converter.convert(dwk)!!

        val defineWKResult = gateway.terminal.execute(dwkCommand)

        if (defineWKResult is TerminalCommandExecutionResult.Fail) {
            gateway.dryRun(
                EMVCommands.Shared.CPF().apply {
                    message("Falha na transação - ${defineWKResult.error.code}")
                }
            )

            return false
        }

        // Any result that is not Fail is cast to OK.
        dwkPanOutput = (defineWKResult as TerminalCommandExecutionResult.OK).output

        return true
    }

    private fun pad(value: Int): String {
        // For example, 7 becomes "07".
        return value.toString().padStart(2, '0')
    }

    // Returns the local date as yyMMdd and the local time as HHmmss.
    private fun getCurrentDateAndTime(): Pair<String, String> {
        val now: kotlinx.datetime.LocalDateTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

        val day = pad(now.dayOfMonth)

        val month = pad(now.monthNumber)

        // Takes the last two digits of a four-digit year, so 2024 gives "24".
        val year = now.year.toString().substring(2, 4)

        // For example, 5 March 2024 gives "240305".
        val date = year + month + day

        val hour = pad(now.hour)

        val minute = pad(now.minute)

        val second = pad(now.second)

        val time = hour + minute + second

        return Pair(date, time)
    }

/*
 * Runs the card-reading step of an EMV payment on a pin pad. It issues get-card (GCR) commands in
 * a loop and checks each result to accept it, prompt the cardholder, or read again with changed
 * options. A successful read is kept as the raw GCR output with its acquirer code rewritten. A
 * failed read ends with an error message shown on the terminal. The loop shares state with the
 * terminal through its fallbackToMagStripe flag, which is set just before a fallback read and
 * cleared after each GCR.
 */

    /**
     * Returns true only when the last GCR result was OK. Each failure may show a message, ask for
     * card removal and read again, until a read succeeds, is cancelled, or no recovery applies.
     */
    private suspend fun executeGetCardFlow(acquirer: Int, paymentType: Int): Boolean {
        // Contactless is offered only when at least one table record enables it; a null table
        // throws here.
        var enableContactless = tableRecord!!.any { it.contactlessEnabled }
        var masterCardNewDebit = true
        var retryRead = true
        var fallbackToMagStripe = false
        // Cleared before the first read so that an earlier flow's fallback setting is not carried
        // into this one.
        gateway.terminal.fallbackToMagStripe = false
        var getCardResult: TerminalCommandExecutionResult
        loop@ while (true) {
            getCardResult = gateway.terminal.execute(getGcrCommand(acquirer, paymentType, enableContactless, masterCardNewDebit)!!)
            // once a GCR (terminal.get_card) command was issued with fallbackToMagStripe set to true, reset it
            gateway.terminal.fallbackToMagStripe = false
            if (getCardResult is TerminalCommandExecutionResult.OK) {
                val cardTypeRead = try {
                    @Suppress("MagicNumber")
                    val raw = getCardResult.output.substring(1..1)
                    CardDetectedType.from(raw)
                } catch (ex: Throwable) {
                    logService?.warn(category = "ZoopFoundationPlugin", message = "Failed to extract card type from `GCR` output. Reason: ${ex.message}")
                    CardDetectedType.CARD_DETECTED_INVALID
                }
                val isMagStripeWithChip = try {
                    val track2 = getCardResult.output.track2FromOutput()
                    // After '=', track 2 holds a four-digit expiry, so index 4 is the first
                    // service-code digit, where 2 or 6 marks a chip card; for example,
                    // "...=2512201..." gives '2', which means a chip card.
                    val cardType = track2.split("=").getOrNull(1)?.substring(4..4)
                    listOf("2", "6").contains(cardType)
                } catch (ex: Throwable) {
                    logService?.warn(category = "ZoopFoundationPlugin", message = "Failed to extract chip as mag-stripe flag from `GCR` output. Reason: ${ex.message}")
                    false
                }
                logService?.log(category = "ZoopFoundationPlugin", message = "GCR output received. Card type: $cardTypeRead")
                // ensure we have a mag-stripe card read; if not, break out to finish the flow
                if (!listOf(CardDetectedType.CARD_DETECTED_MAGSTRIPE, CardDetectedType.CARD_DETECTED_CONTACTLESS_MAGSTRIPE).contains(cardTypeRead)) {
                    break@loop
                }
                logService?.log(category = "ZoopFoundationPlugin", message = "Card detected: Magstripe")
                // Show a message to use a chip card (contact), then read the card again
                if (!fallbackToMagStripe && isMagStripeWithChip) {
                    logService?.warn(category = "ZoopFoundationPlugin", message = "Read card via mag stripe, but contact(less) chip should've been tried first.")
                    val message = ErrorMessage("Cartão de chip, insira o cartão", " CARTAO DE CHIP  INSIRA O CARTAO")
                    sendMessageToTerminal(message)
                    gateway.terminal.execute(PinPadCommands.CheckEvent("CKE0040010"))
                    continue@loop
                }
                this.isMagstripe = true
                break@loop
            }
            // Results that are neither OK nor Fail end the loop without a retry.
            if (getCardResult !is TerminalCommandExecutionResult.Fail) {
                break@loop
            }
            val error = getCardResult.error
            // if no payment application was found, read again without the MasterCard new-debit option
            val paymentApplicationWasNotFound = when (error) {
                PinPadError.NOT_FOUND_CARD_APPLICATION, PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE -> true
                else -> false
            }
            // This can happen only once per cycle; it also restores the single plain retry.
            if (paymentApplicationWasNotFound && masterCardNewDebit) {
                masterCardNewDebit = false
                retryRead = true
                continue@loop
            }
            // show the contactless-on-device message and read again
            if (error == PinPadError.CONTACTLESS_ON_DEVICE) {
                val errorMessage = getErrorMessage(PinPadError.CONTACTLESS_ON_DEVICE)
                sendMessageToTerminal(message = errorMessage)
                continue@loop
            }
            val message = getErrorMessage(error)
            // Mobile terminals get the message inline with a three-digit length: "ERRO" becomes
            // "RMC004ERRO".
            val commandInput = if (gateway.terminal.type == TerminalType.Mobile) {
                val messageLength = message.mPOSError.length.toString().padStart(3, '0')
                "RMC${messageLength}${message.mPOSError}"
            } else {
                "RMC000"
            }
            sendMessageToTerminal(message)
            gateway.terminal.execute(PinPadCommands.RemoveCard(commandInput))
            if (error == PinPadError.CANCEL) {
                logService?.log(category = "ZoopFoundationPlugin", message = "Card reading was canceled, and no futher action should be taken.")
                break@loop
            }
            // Allows one plain retry per cycle; the flag is set back to true whenever a new
            // fallback cycle starts.
            if (retryRead) {
                logService?.warn(category = "ZoopFoundationPlugin", message = "Retrying card reading once before possibly falling back to another interface.")
                retryRead = false // retry only once
                continue@loop
            }

            fallbackToMagStripe = shouldFallBackToMagStripe(error)
            val fallBackToAnyButContactless = shouldFallBackExceptToContactless(error)
            val failedReadCanRetry = canRetryFailedCardRead(error)
            val anyFallbackIsRequired = fallbackToMagStripe || fallBackToAnyButContactless || failedReadCanRetry
            // When the error allows no fallback and no retry, the loop ends with the Fail result.
            if (anyFallbackIsRequired.not()) {
                logService?.warn(category = "ZoopFoundationPlugin", message = "Card reading failed, but no recovery actions could be taken.")
                break@loop // were unable to handle the error, do NOT retry the flow
            }
            // A fallback starts a fresh cycle, with the new-debit option and the single retry
            // restored.
            masterCardNewDebit = true
            retryRead = true
            if (fallBackToAnyButContactless) {
                logService?.warn(category = "ZoopFoundationPlugin", message = "Card reading failed; falling back to contact chip.")
                entryMode = "chip__fallback"
            }
            // This takes precedence over the other recovery options, because it continues the loop
            // before they are checked.
            if (fallbackToMagStripe) {
                logService?.warn(category = "ZoopFoundationPlugin", message = "Card reading failed; falling back to mag stripe.")
                entryMode = "magstripe__fallback"
                enableContactless = false
                // then, from now on, all GCR (terminal.get_card) commands must be issued with fallbackToMagStripe set to true
                gateway.terminal.fallbackToMagStripe = true
                continue@loop
            }
            if (failedReadCanRetry) {
                continue@loop
            }
            // Reached only for a fallback other than mag stripe without a plain retry; contactless
            // is turned off and the card is read again.
            enableContactless = false
        }
        // send a DRY_RUN for any error message detected
        var succeeded = getCardResult.isOk
        if (succeeded.not()) {
            val pinPadError = (getCardResult as TerminalCommandExecutionResult.Fail).error
            // The message text depends on the terminal type: mobile terminals use mposError,
            // others use appError.
            val message = if (gateway.terminal.type == TerminalType.Mobile) {
                getErrorMessage(pinPadError).mPOSError
            } else {
                getErrorMessage(pinPadError).appError
            }
            // show the error message on the terminal display through a CPF command
            gateway.dryRun(EMVCommands.Shared.CPF().apply { this.message(message) })
        } else {
            // The next step overwrites indices 5 and 6 with the two-digit acquirer, so acquirer 7
            // becomes "07".
            getCardOutput = (getCardResult as TerminalCommandExecutionResult.OK).output
            // replace the acquirer code at positions 5-6 of the GCR output with the real acquirer
            getCardOutput = getCardOutput.replaceRange(5..6, realAcquirer.toString().padStart(2, '0'))
        }
        logService?.log(category = "ZoopFoundationPlugin", message = "Finished processing GetCard")
        return succeeded
    }


/*
 * Runs the chip-card steps of a smart EMV payment on top of an internal EMV gateway. It builds a
 * GCR get-card command from the stored super-charge command, the payment type and the table
 * records, then runs a GOC go-on-chip step and checks the card's expiration date. The steps share
 * state through fields: superChargeCommand and getTimeStampOutput must be set before getGcrCommand
 * runs, gateway must be set before executeGoOnChipFlow runs, and goOnChipOutput is written by that
 * flow. Failures are shown on the terminal as CPF messages through gateway.dryRun. Small
 * predicates sort PinPadError values into fallback and retry groups.
 */

  private fun getGcrCommand(
    acquirer: Int,
    paymentType: Int,
    enableContactless: Boolean = true,
    masterCardNewDebit: Boolean,
  ): PinPadCommand? {
    // A product list is built only when the payment did not start with an inserted card. Otherwise
    // an empty list is sent and the AID becomes 99 instead of 0.
    val productList =
      if (!this.paymentStartedByCardInserted) {
        assembleGCRProductList(paymentType, masterCardNewDebit)
      } else ""
    val dateAndTime = getCurrentDateAndTime()
    val aid = if (!this.paymentStartedByCardInserted) 0 else 99

    val gcr = EMVCommands.Shared.GCR().also {
        it.AID(aid)
        it.acquirer(acquirer)
        it.amount(superChargeCommand.amount())
        it.products(productList)
        it.transactionDate(dateAndTime.first.toInt())
        it.transactionTime(dateAndTime.second.toInt())
        // Only the first 10 characters of the timestamp output are used, so that output must be at
        // least 10 characters long and numeric, or substring or toLong throws.
        it.lastTableLoadTimestamp(getTimeStampOutput.substring(0, 10).toLong())
        it.contactlessEnabled(
          if (!enableContactless) 0 else {
            // The flag is 1 only when the caller allows contactless and at least one table record
            // enables it. tableRecord is dereferenced only on this branch.
            if (tableRecord!!.any { it.contactlessEnabled }) 1 else 0
          },
        )
      }
    return converter.convert(gcr)
  }

  private fun String.track2FromOutput(): String {
    // The two characters at positions 87 and 88 give the track 2 length. For example, "37" there
    // returns the 37 characters starting at position 89.
    val track2Size = substring(87, 89).toInt()
    return substring(89, 89 + track2Size)
  }

  @OptIn(ExperimentalStdlibApi::class)
  private fun assembleGCRProductList(paymentType: Int, masterCardNewDebit: Boolean): String {
    logService?.log("ZoopFoundationPlugin", "assembleGCRProductList")

    val productListByOption =
      if (paymentType == Option.DEBIT.code) {
        this.lop!!.debitProducts
      } else this.lop!!.creditProducts

    val finalProductSet =
      parseProductList(productListByOption).toMutableSet()

    this.tableRecord?.forEach { record ->
      val productTag = record.acquirer + record.registryId
      // The AID is cut to aidSize * 2 characters, so an aidSize of 7 keeps the first 14
      // characters.
      val aid = record.aid.substring(0, record.aidSize * 2)
      if (
        shouldProductBeIgnoredInGcr(
          aid,
          productApplicationType = record.applicationType,
          paymentType,
          masterCardNewDebit,
        )
      ) {
        logService?.log("ZoopFoundationPlugin", "Ignoring AIDs: " + aid)
        finalProductSet.remove(productTag)
      }
    }

    return assembleProductListFromProductTagSet(finalProductSet)
  }

  private fun shouldFallBackToMagStripe(error: PinPadError) =
    listOf(
        PinPadError.FALLBACK,
        PinPadError.DUMB_CARD,
        PinPadError.NOT_FOUND_CARD_APPLICATION,
      )
      .contains(error)

  private fun shouldFallBackExceptToContactless(error: PinPadError) =
    when (error) {
      PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE,
      PinPadError.CONTACTLESS_FALLBACK,
      PinPadError.INVALID_DATA -> true
      else -> false
    }

  private fun canRetryFailedCardRead(pinPadError: PinPadError) =
    when (pinPadError) {
      PinPadError.MAGNETIC_CARD_READING,
      PinPadError.DUMB_CARD,
      PinPadError.CARD_CHIP_ERROR,
      PinPadError.NFC_COMMUNICATION -> true
      else -> false
    }

  private suspend fun executeGoOnChipFlow(getCardOutput: String): Boolean {
    // A magstripe read has no chip step, so the GOC output is cleared and the flow reports
    // success.
    return if (isMagstripe) {
      this.goOnChipOutput = ""
      true
    } else {
      val (tags, optionalTags) = findGocTags(getCardOutput)
      val acquirer =
        when (realAcquirer) {
          3 -> "33"
          4 -> "17"
          else -> "00"
        }

      val scrAmount = superChargeCommand.amount()
      // A user-entered amount, when present, replaces the super-charge amount.
      val amount = this.userInputAmount ?: scrAmount
      val goOnChipInput =
        converter.convert(EMVCommands.Shared.GOC().also {
          it.lengthWithoutTags(86)
          it.newAmount(amount)
          it.cashback(0)
          it.blacklistResult(0)
          it.onlineRequired(0)
          it.pinRequired(1)
          it.cryptoMode(3)
          it.masterKeyIndex(acquirer.toInt())
          it.workingKey("")
          it.riskManagement(1)
          it.terminalFloorLimit(0)
          it.targetPercentage(0)
          it.thresholdValue("")
          it.maximumTargetPercentage(0)
          it.ignored(0)
          it.requiredTagsListSize(tags)
          if (optionalTags != null) {
            it.optionalTags(optionalTags)
          }
        })

      when (val goOnChipResult = gateway.terminal.execute(goOnChipInput!!)) {
        is TerminalCommandExecutionResult.Fail -> {
          // On a failed GOC, the error's appError text is shown through a CPF command and the flow
          // returns false.
          gateway.dryRun(
            EMVCommands.Shared.CPF().also {
              it.message(getErrorMessage(goOnChipResult.error).appError)
            },
          )
          false
        }
        else -> {
          this.goOnChipOutput = (goOnChipResult as TerminalCommandExecutionResult.OK).output
          // Only mobile terminals get the processing message.
          if (gateway.terminal.type == TerminalType.Mobile) {
            sendMessageToTerminal(
              ErrorMessage("Processando", "   PROCESSANDO  ")
            )
          }
          val isExpirationDateValid =
            expirationDateService.checkExpirationDate(
              getCardOutput,
              goOnChipOutput,
            )

          // A failed date check shows a card-problem message, and the check's result is returned
          // as the outcome of the flow.
          if (!isExpirationDateValid) {
            gateway.dryRun(
              EMVCommands.Shared.CPF().also {
                it.message("Cartão com problema")
              },
            )
          }

          isExpirationDateValid
        }
      }
    }
  }

  private fun findGocTags(getCardOutput: String): Pair<String, String?> {
    // Characters 7 and 8 of the get-card output select the table record by registry id. first
    // throws if no record matches.
    val codeIndex = getCardOutput.substring(7, 9).toInt()
    val record = tableRecord!!.first { it.registryId == codeIndex }
    var tags = record.requiredEmvTags
    val optionalTags = record.optionalEmvTags
    val tagsSize = tags.substring(0, 3).toIntOrNull()
    // When the three-character prefix parses as a number, six characters are appended and the
    // prefix grows by 3, so "012" becomes "015". A non-numeric prefix leaves the tags unchanged.
    if (tagsSize != null) {
      val newSize = (tagsSize + 3).toString().padStart(3, '0')
      tags = newSize + tags.substring(3) + "9F228F"
    }
    return Pair(tags, optionalTags)
  }

/*
 * Wraps an InternalEMVTerminalGateway, held in a lateinit field that must be assigned before any
 * method runs, and builds the pin pad traffic around it. Error messages always go to the app
 * display handler; Mobile terminals also get a pin pad display command. Ending a charge removes
 * the card, closes the session and terminates the wrapped gateway, while terminate also clears
 * boundActions.
 */

    private enum class CardDetectedType {
        CARD_DETECTED_MAGSTRIPE,
        CARD_DETECTED_CHIP,
        CARD_DETECTED_NFC,
        CARD_DETECTED_CONTACTLESS_MAGSTRIPE,
        CARD_DETECTED_INVALID;

        companion object {
            /**
             * Any other code, including an empty string, maps to CARD_DETECTED_INVALID.
             */
            fun from(type: String) = when (type) {
                "0" -> CARD_DETECTED_MAGSTRIPE
                "3" -> CARD_DETECTED_CHIP
                "5" -> CARD_DETECTED_CONTACTLESS_MAGSTRIPE
                "6" -> CARD_DETECTED_NFC
                else -> CARD_DETECTED_INVALID
            }
        }
    }

    internal suspend fun sendMessageToTerminal(message: ErrorMessage) {
        gateway.terminal.applicationMessageEventHandler.handle(
            ApplicationMessageHandler.MessageType.Display,
            message.appError
        )

        if (gateway.terminal.type != TerminalType.Mobile) {
            return
        }

        // Pin pad display message: "DSP" + 3-digit length + text
        val msgSize = message.mPOSError.length.toString().padStart(3, '0')
        val mposMessage = "DSP$msgSize${message.mPOSError}"

        gateway.terminal.execute(PinPadCommands.DisplayEx(mposMessage))
    }

    private suspend fun finishChargeFlow() {
        // Card removal is sent before Close, and both go before the gateway is terminated.
        gateway.terminal.execute(PinPadCommands.RemoveCard("RMC000"))
        gateway.terminal.execute(PinPadCommands.Close("CLO000"))

        gateway.terminate()
    }

    override suspend fun terminate(
        disableTerminal: Boolean,
        disableChannel: Boolean,
        disableConnection: Boolean
    ) = gateway.terminate(disableTerminal, disableChannel, disableConnection).also {
        // Runs only after the wrapped terminate returns; its result is passed back unchanged.
        boundActions.clear()
    }

    internal fun getFncInput(command: EMVCommand, isFPS: Boolean = true) : String {
        // The declared length is read from payload characters 1–3 for FPF and 10–12 for FPS; a
        // shorter or non-numeric payload throws. Other commands yield an empty input and length 0.
        val (sysFNC, length) = when(command) {
            is EMVCommands.Shared.FPF -> {
                val sysFNC = command.commandFNC.invoke()
                val length = command.payload.substring(1, 4).toInt()

                sysFNC to length
            }
            is EMVCommands.Shared.FPS -> {
                val sysFNC = command.commandFNC.invoke()
                val length = command.payload.substring(10, 13).toInt()

                sysFNC to length
            }
            else -> {
                "" to 0
            }
        }

        val finalInput =
            if (gateway.terminal.type == TerminalType.Mobile) {
                if (sysFNC.length == length) {
                    "${sysFNC}003000"
                } else {
                    sysFNC
                }
            } else {
                sysFNC
            }

        // With isFPS false, length 5 and input "ABCDE", the result is "FNC005ABCDE".
        return if (isFPS) {
            "FNC$finalInput"
        } else {
            "FNC${length.toString().padStart(3, '0')}$finalInput"
        }
    }


    /*
     * The members below follow the pattern of executeDefineWKPanFlow and requestCreditOption.
     */
    private val defaultMEventHandler = SuperChargeFlowAction(this)

    private suspend fun executeOpenFlow(serialPort: Int): Boolean =
        executeTerminalFlow(EMVCommands.Shared.OPN().apply { serialPort(serialPort) }) != null

    private suspend fun executeGetTimeStampFlow(locale: Int): Boolean {
        getTimeStampOutput = executeTerminalFlow(EMVCommands.Shared.GTS().apply { locale(locale) }) ?: return false
        return true
    }

    private suspend fun executeTerminalFlow(command: EMVCommand): String? {
        val result = gateway.terminal.execute(converter.convert(command)!!)
        if (result is TerminalCommandExecutionResult.Fail) {
            gateway.dryRun(EMVCommands.Shared.CPF().apply { message("Falha na transação - ${result.error.code}") })
            return null
        }
        return (result as TerminalCommandExecutionResult.OK).output
    }

    private suspend fun requestUserInput(type: UserInputType): Boolean {
        val input = UserInput(type, timeoutInUserInput)
        requestUserInputHandler?.handle(input)
        val value = try {
            input.getInput()?.toLongOrNull()
        } catch (e: ZoopTimeoutException) {
            logService?.warn("ZoopFoundationPlugin", "timed out on userInput $type")
            null
        }
        if (type == UserInputType.AMOUNT) userInputAmount = value
        if (type == UserInputType.INSTALLMENTS) userInputInstallments = value
        if (value == null) {
            if (this.cancellationToken?.isCancelRequested == true) {
                sendMessageToTerminal(ErrorMessage("Operação cancelada", "   OPERACAO CANCELADA   "))
            } else {
                sendMessageToTerminal(ErrorMessage("Falha na transação", "   FALHA NA TRANSACAO   "))
            }
        }
        return value != null
    }

    private fun getUniqueTransactionIdentifier(): String = UUID.randomUUID().toString().replace("-", "")
}

/**
 * True only for exactly "21"; null gives false.
 */
private fun isNonSavedCard(getCardOutput: String?): Boolean {
    return getCardOutput != null && getCardOutput == "21"
}
