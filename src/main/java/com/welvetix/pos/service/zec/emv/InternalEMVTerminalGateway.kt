/*
 * Drives an EMV command exchange between a channel and a pin pad terminal. Starting from a first
 * command, it asks the channel for each response and turns that response into the next command to
 * send. It picks that command from a forced table load, a pin pad execution, a display message, a
 * known or unknown command reply, or caller-bound actions. Bound actions are kept per command
 * class in one map that `startCommand`, `handlePinPadCommand` and `dryRun` all read. The loop ends
 * once no next command remains.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.Request
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking

class InternalEMVTerminalGateway(
    val channel: EMVChannel,
    val terminal: Terminal,
    private val database: Database
) : EMVTerminalGateway() {

    private val commandConverter = EMVToPinPadCommandConverter()
    /**
     * Actions bound per command class, run in bind order; a class gets an empty list the first
     * time it is looked up, and the list is never removed.
     */
    private val boundMap = mutableMapOf<KClass<*>, MutableList<suspend (Any) -> EMVCommand?>>()

    var logService: LogService? = null

    /**
     * Set at the start of each `startCommand` and read on every loop pass to enable the timeout
     * test hook and the unexpected-command check.
     */
    private var isSuperCharge = false

    private var _realAcquirer: Int? = null
    var configurationService: ConfigurationService? = null

    var transactionService: TransactionService? = null

    /**
     * Reads prefer the channel token and fall back to the terminal's; writes go to both, so they
     * stay in step after any assignment.
     */
    override var cancellationToken: Request.CancellationToken?
        get() = channel.cancellationToken ?: terminal.cancellationToken
        set(value) {
            channel.cancellationToken = value
            terminal.cancellationToken = value
        }

    override var realAcquirer: Int?
        get() = _realAcquirer
        set(value) {
            _realAcquirer = value
        }

    override suspend fun startCommand(firstCommand: EMVCommand) {
        isSuperCharge = firstCommand.commandName == "SCR"

        // Bound actions for the first command run once here for their side effects; their result
        // is not used as the first command.
        runBound(firstCommand)

        var nextCommand: EMVCommand? = firstCommand
        while (nextCommand != null) {
            handleTimeoutOnSCR()

            // Each pass sends the current command and blocks on the channel's reply.
            val response = channel.ask(nextCommand)
            logService?.log("ZoopFoundationPlugin", "Received: ${response.commandName} ${response.payload}")
            // Runs before any handling, so a test exception for FPS stops the loop before the
            // response is converted or answered.
            handleTimeoutTest(response.commandName)

            // Responses in the multi-seller set are replaced by what a fresh
            // `MultiSellerAssistant` returns; all later checks use this handled value.
            val handledResponse =
                if (MultiSellerCommandSet.contains(response::class)) MultiSellerAssistant(
                    database,
                    this
                ).run(command = response)
                else response

            val pinPadCommand = commandConverter.convert(handledResponse)

            // Determine the next command to execute.
            // Pay attention to command execution order and eagerness.

            nextCommand = handleForceTableLoad(pinPadCommand)

            // Later checks may overwrite this value: a message or known command class replaces it,
            // and a non-null bound result replaces it again at the end of the pass.
            if (isSuperCharge && UnexpectedSuperChargeCommandSet.contains(handledResponse::class)) {
                nextCommand = handleUnexpectedCommand(handledResponse)
            }

            // The terminal is only driven when no forced table load reply or unexpected-command
            // reply has already been chosen.
            if (pinPadCommand != null && nextCommand == null) {
                nextCommand = handlePinPadCommand(pinPadCommand)
            }
            if (MessageCommandSet.contains(handledResponse::class)) {
                nextCommand = handleEMVMessageCommand(handledResponse)
            }
            if (KnownCommandSet.contains(handledResponse::class)) {
                nextCommand = handleKnownCommand(handledResponse)
            }
            // When a bound action returns a command for a SuperCharge class, the pass ends here
            // and skips the unknown check and the second `runBound` below.
            if (SuperChargeCommandSet.contains(handledResponse::class)) {
                nextCommand = runBound(handledResponse)
                if (nextCommand != null) {
                    continue
                }
            }
            // A reply that no check above answered gets the status from `handleUnknownCommand`,
            // unless the bound run below returns a command.
            if (nextCommand == null && !KnownCommandSet.contains(handledResponse::class)) {
                logService?.error("ZoopFoundationPlugin", "Unknown Command: ${response.commandName}")
                nextCommand = handleUnknownCommand(handledResponse)
            }

            // Bound actions are an (optional) way of changing the default `nextCommand` or adding custom handlers.
            val overrideNextCommand = runBound(handledResponse)
            nextCommand = overrideNextCommand ?: nextCommand
        }
    }

    private fun handleForceTableLoad(pinPadCommand: PinPadCommand?): EMVCommand? {
        // A pending forced table load answers the timestamp request with a zero timestamp
        val shouldForceTableLoading = pinPadCommand is PinPadCommands.GetTimeStamp && terminal.forceTableLoad
        // The flag is cleared before replying, so only the first timestamp request after it was
        // set gets the forced answer.
        return if (shouldForceTableLoading) {
            terminal.forceTableLoad = false
            EMVCommands.Shared.PPComp_Status().apply {
                code(byteArrayOf(0))
                data("0000000000".encodeToByteArray())
            }
        } else null
    }

    /**
     * Test hook: it is checked before every send in a SuperCharge flow, and disconnects the
     * channel when the `timeoutSendingSCR` test parameter is enabled.
     */
    private fun handleTimeoutOnSCR() {
        logService?.log("ZoopFoundationPlugin", "handleTestParameters")
        val testParameters = configurationService?.testParameters
        if (testParameters?.timeoutSendingSCR == true && isSuperCharge) {
            logService?.log("ZoopFoundationPlugin", "Timeout sending SCR is enabled, forcing timeout error")
            channel.disconnect()
        }
    }

    /**
     * Test hook for the FPS response: the before-FPS option throws at once, and the after-FPS
     * option disconnects the channel and lets handling go on.
     */
    private fun handleTimeoutTest(commandName: String) {
        if (commandName == "FPS") {
            logService?.log("ZoopFoundationPlugin", "handleTestParameters")
            val testParameters = configurationService?.testParameters
            if (testParameters?.timeoutBeforeFPS == true) {
                logService?.log("ZoopFoundationPlugin", "Timeout before FPS is enabled, forcing timeout error")
                throw ZoopTimeoutException()
            }
            if (testParameters?.timeoutAfterFPS == true) {
                logService?.log("ZoopFoundationPlugin", "Timeout after FPS is enabled, forcing timeout error")
                channel.disconnect()
            }
        }
    }

    private suspend fun handlePinPadCommand(command: PinPadCommand): EMVCommand? {

        val pinPadCommandResponse =
            when (val result = terminal.execute(command)) {
                is TerminalCommandExecutionResult.OK -> {
                    var payload = result.output

                    // The acquirer code overwrites the card output's characters at indexes 5 and
                    // 6, padded to two digits; for example a `realAcquirer` of 3 writes "03".
                    if (command is PinPadCommands.GetCard) {
                        payload = result.output.replaceRange(
                            5,
                            7,
                            realAcquirer.toString().padStart(2, '0')
                        )
                    }

                    EMVCommands.Shared.PPComp_Status().apply {
                        code(byteArrayOf(0))
                        data(payload.encodeToByteArray())
                    }
                }
                is TerminalCommandExecutionResult.Fail -> {
                    EMVCommands.Shared.PPComp_Status().apply {
                        // The terminal error code goes into a single byte, so `toByte` keeps only
                        // its low eight bits.
                        code(byteArrayOf(result.error.code.toByte()))
                        data(result.message.encodeToByteArray())
                    }
                }
                else -> null
            }

        // Actions bound to the pin pad command's class run after execution for their side effects;
        // their return value is ignored.
        runBound(command)

        return pinPadCommandResponse
    }

    private suspend fun handleEMVMessageCommand(command: EMVCommand): EMVCommand {
        logService?.info("InternalEMVPinPadGateway", "handling EMV command: ${command.commandName}")

        // Only DSA, DSP and DSB carry a message; any other class in the message set displays an
        // empty string.
        val message = when (command) {
            is EMVCommands.Shared.DSA -> command.message()
            is EMVCommands.Shared.DSP -> command.message()
            is EMVCommands.Shared.DSB -> command.message()
            else -> ""
        }

        notifyMessage(ApplicationMessageHandler.MessageType.Display, message)

        return EMVCommands.Shared.PPComp_Status().apply {
            code(byteArrayOf(0))
            data(byteArrayOf())
        }
    }

    private fun handleKnownCommand(command: EMVCommand): EMVCommand? {
        logService?.info("InternalEMVPinPadGateway", "handling known command: ${command.commandName}")

        // END returns null, which ends the `startCommand` loop unless a bound action returns a
        // command.
        if (command is EMVCommands.Shared.END) {
            return null
        }

        return EMVCommands.Shared.PPComp_Status().apply {
            code(byteArrayOf(0))
            data(byteArrayOf())
        }
    }

    private suspend fun handleUnknownCommand(command: EMVCommand): EMVCommand {
        logService?.info("InternalEMVPinPadGateway", "handling unknown command: ${command.commandName}")

        notifyMessage(ApplicationMessageHandler.MessageType.Error, "Comando inv\u00E1lido")

        return EMVCommands.Shared.PPComp_Status().apply {
            code(byteArrayOf(0))
            data(byteArrayOf())
        }
    }

    private suspend fun handleUnexpectedCommand(command: EMVCommand): EMVCommand {
        logService?.info("InternalEMVPinPadGateway", "handling unexpected command: ${command.commandName}")

        notifyMessage(ApplicationMessageHandler.MessageType.Error, "Comando inesperado")

        return EMVCommands.Shared.PPComp_Status().apply {
            code(byteArrayOf(0))
            data(byteArrayOf())
        }
    }

    /**
     * Run all actions bound to the target's class and return the result of the last one.
     */
    private suspend fun runBound(target: Any): EMVCommand? {
        // Looking up an unbound class stores an empty list, so the lookup below never finds null.
        if (boundMap[target::class] === null) {
            boundMap[target::class] = mutableListOf()
        }
        var result: EMVCommand? = null
        // Every action runs and each result overwrites the last, so a later null hides an earlier
        // command: actions returning A then null yield null.
        for (binding in boundMap[target::class]!!) {
            result = binding(target)
        }
        return result
    }

    override fun bindGroup(targets: Array<KClass<*>>, action: suspend (Any) -> EMVCommand?) {
        // `distinct` stops a class listed twice from getting the same action twice in one call,
        // but separate calls can still add duplicates.
        targets.distinct().forEach {
            bind(it, action)
        }
    }

    override fun unbindGroup(targets: Array<KClass<*>>, action: suspend (Any) -> EMVCommand?) {
        targets.forEach {
            unbind(it, action)
        }
    }

    override fun dryRun(command: EMVCommand) {
        // Runs the bound actions synchronously by blocking the calling thread, and discards their
        // result.
        runBlocking { runBound(command) }
    }

    override fun bind(target: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        if (boundMap[target] === null) {
            boundMap[target] = mutableListOf()
        }
        boundMap[target]!!.add(action)
    }

    override fun unbind(target: KClass<*>, action: suspend (Any) -> EMVCommand?) {
        if (boundMap[target] === null) {
            boundMap[target] = mutableListOf()
        }
        // `remove` drops only the first entry equal to `action`, so the same function instance
        // that was bound must be passed; an action bound twice needs two unbinds.
        boundMap[target]!!.remove(action)
    }

    override suspend fun terminate(
        disableTerminal: Boolean,
        disableChannel: Boolean,
        disableConnection: Boolean
    ) {
        // Teardown runs in this order: channel, then a Close command to the terminal, then the
        // connection; each step runs only if its flag is set and that resource is still open or
        // connected.
        if (disableChannel && channel.isOpen) {
            logService?.trace("ZoopFoundationPlugin", "closing channel")
            channel.close()
        }

        if (disableTerminal && terminal.isOpen) {
            logService?.trace("ZoopFoundationPlugin", "closing terminal")
            terminal.execute(PinPadCommands.Close())
        }

        if (disableConnection && terminal.isConnected) {
            logService?.trace("ZoopFoundationPlugin", "closing connection")
            terminal.closeConnection()
        }
    }

    init {
        // Terminal application messages are passed through this gateway's `notifyMessage`, so they
        // reach the same handler as messages raised here.
        this.terminal.applicationMessageEventHandler = object : ApplicationMessageHandler {
            override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
                notifyMessage(type, message)
            }
        }
    }
}
