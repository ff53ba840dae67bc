/*
 * Drives a framed serial exchange with a pinpad through the injected read and write functions.
 * executeCommand rewrites some command inputs, sends the command as a packet with retries on NAK,
 * then waits for the matching response packet, forwarding prompts and NTM text through onMessage.
 * Incoming bytes are read one at a time: ACK, NAK and EOT are returned on their own, while SYN
 * starts a data packet that is unescaped until ETB and closed by two CRC bytes. Blocking commands
 * wait with no overall deadline and poll a shared abort flag that abort() sets, which triggers a
 * CAN exchange. Responses are split into a status code and length-prefixed content, and Open and
 * Close responses track whether the session is open.
 */
package com.welvetix.pos.desktop.terminal

import com.welvetix.pos.desktop.utils.AtomicBoolean
import com.welvetix.pos.desktop.utils.KeyIndex
import com.welvetix.pos.exception.ZoopAbortException
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import kotlin.reflect.KFunction
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.coroutineScope

@Suppress("MagicNumber")
internal class Protocol(
    val readFunc: KFunction<Int>,
    val writeFunc: KFunction<Int>,
    private val serial: String
) {
    companion object {
        /**
         * Both retry limits are 3; sendCommand retries only after a NAK, and abortBlockingCommand
         * repeats the CAN up to 3 times when no EOT arrives in time.
         */
        private const val maxNumberOfSendAttempts = 3
        private const val maxNumberOfAbortAttempts = 3
        internal const val commandTimeoutInMs = 30_000L
        /**
         * Deadlines are measured from a monotonic mark: 2 s for ACK or NAK after sending, 10 s for
         * a whole non-blocking response, 2 s for EOT after each CAN.
         */
        private val commandAcknowledgeTimeout = 2.seconds
        private val commandResponseTimeout = 10.seconds
        private val endOfTransmissionTimeout = 2.seconds
        /**
         * Timeout passed to every single read call. It also sets how often the blocking loop
         * rechecks the abort flag when the line is quiet. Deadlines are checked only between
         * reads, so one read can run this far past a deadline.
         */
        private const val readTimeoutInMs = 1_000L
        private const val writeTimeoutInMs = 3_000L

        /**
         * Commands whose class is listed here wait for their response with no overall deadline and
         * are the only ones that abort() can interrupt.
         */
        private val blockingCommandsSet = setOf(
            PinPadCommands.CheckEvent::class, PinPadCommands.GetCard::class,
            PinPadCommands.GetPIN::class, PinPadCommands.GoOnChip::class,
            PinPadCommands.GetUserData::class
        )

        /**
         * Compares the runtime class exactly, so a subclass of a listed command is treated as
         * non-blocking.
         */
        internal fun isBlockingCommand(command: PinPadCommand): Boolean =
            command::class in blockingCommandsSet
    }

    /**
     * Outcome of one receive call: Packet wraps a complete SYN, data, ETB and CRC frame, Control a
     * lone ACK, NAK or EOT byte; a timeout or read error yields null instead.
     */
    interface ReceiveResult {
        data class Packet(val input: InputPacket) : ReceiveResult
        data class Control(val control: ControlByte) : ReceiveResult
    }

    /**
     * Shared between abort() and the blocking receive loop; only awaitBlockingCommandResponse
     * reads it.
     */
    private val abortCurrentCommand = AtomicBoolean(false)

    /**
     * When null, every log call is skipped.
     */
    var logService: LogService? = null

    /**
     * Receives the prompt for GetCard and TableLoadInit before they are sent, and the trimmed text
     * of each NTM packet that arrives while a response is awaited.
     */
    var onMessage: (suspend (CharSequence) -> Unit)? = null

    /**
     * Written into GoOnChip inputs unless it reports itself as the default.
     */
    var keyIndex: KeyIndex = KeyIndex.index33

    /**
     * Set only by an Open response with status 0 and cleared only by a Close response with status
     * 0; a non-zero status leaves it unchanged.
     */
    private var _isPPCompOpen: Boolean = false

    val isPPCompOpen get() = _isPPCompOpen

    /**
     * Abort is handled locally and returns OK at once, without waiting for the running command to
     * stop. Every other command goes through parse, dispatch and receive in that order, and a
     * dispatch failure skips the receive step.
     */
    suspend fun executeCommand(command: PinPadCommand): TerminalCommandExecutionResult {
        if (command is PinPadCommands.Abort) {
            logService?.log("DesktopPlugin", "Aborting pinpad command: $command")

            abort()

            return TerminalCommandExecutionResult.OK()
        }

        // Cleared before dispatch so that an abort requested during an earlier command does not
        // cancel this one on the first pass of the blocking loop.
        abortCurrentCommand.set(false)

        // The parsed copy is what gets sent, and it is also used to match the response tag and to
        // choose the response handler.
        val parsedCommand = parseCommand(command)

        logService?.log("DesktopPlugin", "Executing pinpad command: $parsedCommand")

        val isCommandDispatched = dispatchCommand(parsedCommand)
        if (!isCommandDispatched) {
            return TerminalCommandExecutionResult.Fail()
        }

        return tryReceiveCommandResponse(parsedCommand)
    }

    /**
     * Open and Close are replaced by new commands built from fixed inputs, so any input the caller
     * gave is dropped; unlisted commands pass through unchanged.
     */
    private fun parseCommand(command: PinPadCommand): PinPadCommand {
        return when (command) {
            is PinPadCommands.Open -> PinPadCommands.Open("OPN")
            is PinPadCommands.Close -> PinPadCommands.Close("CLO")
            is PinPadCommands.GetCard -> parseGetCardCommand(command)
            is PinPadCommands.TableLoadRecord -> parseTableLoadRecordCommand(command)
            is PinPadCommands.GoOnChip -> parseGoOnChipCommand(command)
            else -> command
        }
    }

    private fun parseGetCardCommand(command: PinPadCommands.GetCard): PinPadCommands.GetCard {
        // The amount (12 digits) occupies positions 10-21 of the input.
        // A zero amount is replaced with "000000000001".
        val amountStartIndex = 10
        val amountEndIndex = 21

        // Equivalent to length < 22, since the amount needs indices 10 through 21; a shorter input
        // is sent as it is.
        if (command.input.length - 1 < amountEndIndex) {
            logService?.warn("DesktopPlugin", "The GCR command input was shorter than expected.")
            return command
        }

        val amountSubstring = command.input.substring(amountStartIndex, amountEndIndex + 1)
        // Any other amount is left alone; when it is replaced, the twelve characters are swapped
        // one for one, so the input length and all later positions stay the same.
        if (amountSubstring == "000000000000") {
            // Replace with "000000000001"
            val parsedInput = command.input.replaceRange(amountStartIndex..amountEndIndex, "000000000001")
            return PinPadCommands.GetCard(parsedInput)
        }

        return command
    }

    private fun parseTableLoadRecordCommand(command: PinPadCommands.TableLoadRecord): PinPadCommands.TableLoadRecord {
        // Replaces every occurrence of the text anywhere in the input, not only a leading tag.
        val parsedInput = command.input.replace("TLX", "TLR")

        return PinPadCommands.TableLoadRecord(parsedInput)
    }

    private fun parseGoOnChipCommand(command: PinPadCommands.GoOnChip): PinPadCommands.GoOnChip {
        // Positions 34-35 of the input hold the key index, replaced with the configured one.
        if (keyIndex.isDefault) {
            return command
        }

        // Keeps characters 0 to 33, inserts keyIndex.value and keeps everything from index 36 on.
        // An input shorter than 36 characters makes substring throw, and since parsing runs
        // outside the receive try block, that exception leaves executeCommand.
        val inputBeforeKeyIndex = command.input.substring(0, 34)
        val inputAfterKeyIndex = command.input.substring(36)
        val parsedInput = inputBeforeKeyIndex + keyIndex.value + inputAfterKeyIndex

        return PinPadCommands.GoOnChip(parsedInput)
    }

    /**
     * Runs the receive inside coroutineScope. A ZoopAbortException becomes Fail with CANCEL. Any
     * other exception, a null response or a response that handleCommandResponse cannot decode
     * becomes a plain Fail.
     */
    private suspend fun tryReceiveCommandResponse(command: PinPadCommand): TerminalCommandExecutionResult {
        val response = try {
            coroutineScope { receiveCommandResponse(command) }
        } catch (ex: ZoopAbortException) {
            logService?.warn("DesktopPlugin", "The currently executing pinpad command was cancelled.")
            return TerminalCommandExecutionResult.Fail(error = PinPadError.CANCEL)
        } catch (ex: Exception) {
            logService?.error("DesktopPlugin",
                "Failed to receive the response of the current pinpad command. Reason: ${ex.message}")
            return TerminalCommandExecutionResult.Fail()
        }

        if (response != null) {
            val result = handleCommandResponse(command, response)
            if (result != null) {
                return result
            }
        }

        return TerminalCommandExecutionResult.Fail()
    }

    /**
     * Only sets the flag while a session is open; with isPPCompOpen false the request is logged
     * and dropped. The flag is acted on only by a blocking command's receive loop, so a
     * non-blocking command already in progress runs to its own deadline.
     */
    fun abort() {
        logService?.log("DesktopPlugin", "Cancellation of the current pinpad command was requested.")

        if (isPPCompOpen) {
            abortCurrentCommand.set(true)
        }
    }

    /**
     * GetCard and TableLoadInit first push a prompt through onMessage; every command then goes
     * through sendCommand.
     */
    private suspend fun dispatchCommand(command: PinPadCommand): Boolean {
        when (command) {
            is PinPadCommands.GetCard -> {
                return dispatchGetCardCommand(command)
            }
            is PinPadCommands.TableLoadInit -> {
                return dispatchTableLoadInitCommand(command)
            }
            else -> {
            }
        }

        return sendCommand(command)
    }

    private suspend fun dispatchGetCardCommand(command: PinPadCommands.GetCard): Boolean {
        // A last input character of '1' selects the first prompt, and anything else selects the
        // second.
        onMessage?.invoke(
            if (command.input.last() == '1') {
                "Aproxime, insira ou passe o cartão"
            } else {
                "Insira ou passe o cartão"
            }
        )

        return sendCommand(command)
    }

    private suspend fun dispatchTableLoadInitCommand(command: PinPadCommands.TableLoadInit): Boolean {
        onMessage?.invoke("Atualizando tabelas")

        return sendCommand(command)
    }

    /**
     * Each attempt rebuilds the packet and waits for ACK or NAK. Only a NAK leads to another
     * attempt; a failed write or an acknowledgement timeout returns false at once. Example: NAK,
     * NAK, ACK succeeds on the third try, while three NAKs end the loop and return false.
     */
    private suspend fun sendCommand(command: PinPadCommand): Boolean {
        for (sendAttempt in 1..maxNumberOfSendAttempts) {
            logService?.trace("DesktopPlugin", "Dispatching pinpad command ($sendAttempt/$maxNumberOfSendAttempts)")

            val outPacket = OutPacket.fromData(command.toByteArray())
            val isPacketSent = send(outPacket)
            if (!isPacketSent) {
                logService?.warn("DesktopPlugin", "Could not dispatch a command to the pinpad.")
                return false
            }

            when (waitCommandAcknowledgement()) {
                ControlByte.ACK -> {
                    logService?.trace("DesktopPlugin", "Command acknowledged by the pinpad.")
                    return true
                }
                ControlByte.NAK -> {
                    logService?.warn("DesktopPlugin", "Command rejected by the pinpad.")
                    continue
                }
                else -> {
                    // Timed out or some other error occurred
                    return false
                }
            }
        }

        logService?.warn("DesktopPlugin", "Exceeded the maximum number of attempts to send a command to the pinpad.")

        return false
    }

    /**
     * Keeps calling receive against one 2 s deadline and ignores everything except ACK and NAK. A
     * data packet arriving meanwhile is read in full and discarded, and neither EOT nor a read
     * error ends the wait early.
     */
    private suspend fun waitCommandAcknowledgement(): ControlByte? {
        logService?.trace("DesktopPlugin", "Waiting for command acknowledgement.")

        val readDeadline = TimeSource.Monotonic.markNow() + commandAcknowledgeTimeout
        while (true) {
            val response = receive(readDeadline)
            if (response is ReceiveResult.Control && (response.control == ControlByte.ACK || response.control == ControlByte.NAK)) {
                return response.control
            }

            if (readDeadline.hasPassedNow()) {
                break
            }
        }

        logService?.trace("DesktopPlugin", "Timed out while waiting for the pinpad to acknowledge a command.")

        return null
    }

    internal suspend fun receiveCommandResponse(command: PinPadCommand): ReceiveResult.Packet? {
        if (isBlockingCommand(command)) {
            // Blocking commands are awaited until they are answered or aborted
            return awaitBlockingCommandResponse(command)
        }

        // If not, the response must be received in 10 seconds
        return waitNonBlockingCommandResponse(command)
    }

    /**
     * Loops until the matching packet arrives, with no overall deadline. Each pass checks the
     * abort flag first, then reads with a fresh 1 s deadline, so on a quiet line the flag is seen
     * within about one read cycle. Timeouts and control bytes are skipped, a bad CRC is answered
     * with NAK, NTM packets are forwarded and packets for other commands are dropped; only a
     * failed NAK write ends the loop with null.
     */
    private suspend fun awaitBlockingCommandResponse(command: PinPadCommand): ReceiveResult.Packet? {
        logService?.trace("DesktopPlugin", "Awaiting for blocking command response.")

        while (true) {
            if (abortCurrentCommand.get()) {
                // CAN is sent before the throw, and the result is CANCEL whatever the CAN exchange
                // returns.
                abortBlockingCommand()

                throw ZoopAbortException()
            }

            val readDeadline = TimeSource.Monotonic.markNow() + readTimeoutInMs.milliseconds
            val response = receive(readDeadline)
            if (response !is ReceiveResult.Packet) {
                continue
            }

            if (!response.input.checkCRC()) {
                logService?.warn("DesktopPlugin",
                    "The pinpad answered the command with an inconsistent data packet.")

                if (!send(ControlByte.NAK)) {
                    logService?.warn("DesktopPlugin", "Could not dispatch a NAK to the pinpad.")

                    return null
                }

                continue
            }

            if (isNtmResponsePacket(response)) {
                handleNtmPacket(response)

                continue
            }

            if (!isCommandResponsePacket(response, command)) {
                // Ignore this packet and try to receive the expected response again.
                logService?.warn("DesktopPlugin",
                    "The pinpad answered the command with a data packet from another command.")

                continue
            }

            return response
        }
    }

    /**
     * Each attempt sends CAN and waits up to 2 s for EOT; an EOT or a failed CAN write ends the
     * method, and three attempts with no EOT only log a warning. It never throws, so the caller
     * always goes on to report the cancellation.
     */
    private suspend fun abortBlockingCommand() {
        for (abortAttempt in 1..maxNumberOfAbortAttempts) {
            logService?.trace("DesktopPlugin", "Cancelling a blocking command ($abortAttempt/$maxNumberOfAbortAttempts)")

            if (!send(ControlByte.CAN)) {
                logService?.warn("DesktopPlugin", "Could not dispatch a CAN to the pinpad.")

                return
            }

            val endOfTransmissionDeadline = TimeSource.Monotonic.markNow() + endOfTransmissionTimeout
            while (true) {
                val response = receive(endOfTransmissionDeadline)
                if (response is ReceiveResult.Control && response.control == ControlByte.EOT) {
                    return
                }

                if (endOfTransmissionDeadline.hasPassedNow()) {
                    break
                }
            }
        }

        logService?.warn(
            "DesktopPlugin",
            "Exceeded the maximum number of attempts to cancel the currently executing pinpad blocking command."
        )
    }

    /**
     * Uses a single 10 s deadline for the whole wait, unlike the blocking loop. A bad CRC gets a
     * NAK and the wait continues under the same deadline, NTM packets are forwarded, packets for
     * other commands are dropped and control bytes are ignored.
     */
    private suspend fun waitNonBlockingCommandResponse(command: PinPadCommand): ReceiveResult.Packet? {
        logService?.trace("DesktopPlugin", "Waiting for non-blocking command response.")

        val readDeadline = TimeSource.Monotonic.markNow() + commandResponseTimeout
        while (true) {
            val response = receive(readDeadline)
            if (response is ReceiveResult.Packet) {
                if (!response.input.checkCRC()) {
                    logService?.warn("DesktopPlugin",
                        "The pinpad answered the command with an inconsistent data packet.")

                    if (!send(ControlByte.NAK)) {
                        logService?.warn("DesktopPlugin", "Could not dispatch a NAK to the pinpad.")

                        return null
                    }
                } else if (isNtmResponsePacket(response)) {
                    handleNtmPacket(response)
                } else if (!isCommandResponsePacket(response, command)) {
                    // Ignore this packet and try to receive the expected response again.
                    logService?.warn("DesktopPlugin",
                        "The pinpad answered the command with a data packet from another command.")
                } else {
                    return response
                }
            }

            // Checked after every receive, including one that delivered a handled packet, so time
            // spent on NTM packets or NAKs counts against the 10 s.
            if (readDeadline.hasPassedNow()) {
                break
            }
        }

        logService?.trace("DesktopPlugin", "Timed out while waiting for the pinpad to answer a command.")

        return null
    }

    private suspend fun send(controlByte: ControlByte) = send(byteArrayOf(controlByte.code))

    private suspend fun send(packet: OutPacket) = send(packet.data)

    @Suppress("UNCHECKED_CAST")
    private suspend fun send(data: ByteArray): Boolean {
        try {
            val writtenBytesCount = (writeFunc as suspend (ByteArray, Int, Int, Long) -> Int)(
                data, 0, data.size, writeTimeoutInMs)
            return writtenBytesCount == data.size
        } catch (ex: Exception) {
            logService?.error("DesktopPlugin", "Failed to write data through the pinpad port. Reason: ${ex.message}")
        }

        return false
    }

    /**
     * Decodes the unpacked payload as text and checks its first three characters. The length must
     * exceed 3, so a payload that holds only the tag is not treated as NTM, and a decoding error
     * is logged and gives false.
     */
    private fun isNtmResponsePacket(packet: ReceiveResult.Packet): Boolean {
        try {
            val decodedPacket = packet.input.unpack().decodeToString()
            if (decodedPacket.length > 3) {
                return decodedPacket.substring(0, 3) == "NTM"
            }
        } catch (ex: Exception) {
            logService?.error("DesktopPlugin",
                "Failed to determine if a packet is a NTM response. Reason: ${ex.message}")
        }

        return false
    }

    /**
     * Takes everything from index 9 to the end and trims it, so a payload of exactly 9 characters
     * passes the length check and forwards an empty string.
     */
    private suspend fun handleNtmPacket(packet: ReceiveResult.Packet) {
        // The NTM message starts at position 9 of the response.

        val decodedPacket = packet.input.unpack().decodeToString()

        if (decodedPacket.length < 9) {
            logService?.warn("DesktopPlugin",
                "Ignoring the NTM response $decodedPacket, which is shorter than expected.")

            return
        }

        // Example: a 15-character payload yields characters 9 to 14, with surrounding spaces
        // removed.
        val message = decodedPacket.substring(9, decodedPacket.lastIndex + 1).trim()

        logService?.trace("DesktopPlugin", "Notifying NTM: $message")

        onMessage?.invoke(message)
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun receive(waitUntil: TimeSource.Monotonic.ValueTimeMark): ReceiveResult? {
        val readBuffer = ByteArray(1)

        while (true) {
            val readBytesCount = try {
                (readFunc as suspend (ByteArray, Int, Int, Long) -> Int)(
                    readBuffer, 0, readBuffer.size, readTimeoutInMs)
            } catch (ex: Exception) {
                logService?.error("DesktopPlugin", "Failed to read data through the pinpad port. Reason: ${ex.message}")
                return null
            }

            if (readBytesCount > 0) {
                val byte = readBuffer.first()

                if (byte == ControlByte.ACK.code) {
                    return ReceiveResult.Control(ControlByte.ACK)
                } else if (byte == ControlByte.NAK.code) {
                    return ReceiveResult.Control(ControlByte.NAK)
                } else if (byte == ControlByte.EOT.code) {
                    return ReceiveResult.Control(ControlByte.EOT)
                } else if (byte == ControlByte.SYN.code) {
                    // When a SYN is received, actually start receiving a data packet
                    val packetBuffer = mutableListOf(byte)
                    return continueReceivingDataPacket(packetBuffer, waitUntil)
                } else {
                    // Ignore invalid bytes and continue spinning
                    logService?.warn("DesktopPlugin", "Ignoring unexpected byte $byte.")
                }
            }

            if (waitUntil.hasPassedNow()) {
                break
            }
        }

        logService?.trace("DesktopPlugin", "Timed out while reading data through the pinpad port.")

        return null
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun continueReceivingDataPacket(
        packetBuffer: MutableList<Byte>,
        waitUntil: TimeSource.Monotonic.ValueTimeMark
    ): ReceiveResult.Packet? {
        val readBuffer = ByteArray(1)
        // Escape state: true after a DC3 until the next data byte consumes it.
        var dc3Received = false

        while (true) {
            val readBytesCount = try {
                (readFunc as suspend (ByteArray, Int, Int, Long) -> Int)(
                    readBuffer, 0, readBuffer.size, readTimeoutInMs)
            } catch (ex: Exception) {
                logService?.error("DesktopPlugin",
                    "Failed to read a data packet through the pinpad port. Reason: ${ex.message}")
                return null
            }

            if (readBytesCount > 0) {
                val byte = readBuffer.first()

                // Any framing byte inside a packet abandons the whole frame with null, and the
                // caller's loop goes on reading from the next byte.
                if (byte == ControlByte.ACK.code
                    || byte == ControlByte.NAK.code
                    || byte == ControlByte.EOT.code
                    || byte == ControlByte.SYN.code
                    || byte == ControlByte.CAN.code) {
                    logService?.warn("DesktopPlugin", "Received the unexpected byte $byte while reading a data packet.")
                    return null
                } else if (byte == ControlByte.DC3.code) {
                    // Instead of adding the DC3 char to the packet buffer here,
                    // toggle a flag that will indicate that the next char must be subtracted by 32.
                    if (dc3Received) {
                        logService?.warn("DesktopPlugin", "Received repeated control byte DC3.")
                        return null
                    }

                    dc3Received = true
                } else if (byte == ControlByte.ETB.code) {
                    // ETB is kept in the buffer, so the frame passed on holds SYN, the unescaped
                    // data, ETB and then the two CRC bytes.
                    packetBuffer.add(byte)

                    // Finish the current packet and return its content.
                    return finishReceivingDataPacket(packetBuffer, waitUntil)
                } else {
                    // Example: a byte 54 after DC3 is stored as 22 (SYN). The subtraction happens in
                    // Int, and toByte wraps any result that falls outside the byte range.
                    val byteToAdd = if (dc3Received) {
                        dc3Received = false
                        (byte - 32).toByte()
                    } else {
                        // Keep adding the byte if not ETB.
                        byte
                    }

                    packetBuffer.add(byteToAdd)
                }
            }

            // The deadline is shared with receive, so a packet that starts late only gets the time
            // that remains.
            if (waitUntil.hasPassedNow()) {
                break
            }
        }

        logService?.trace("DesktopPlugin", "Timed out while reading a data packet through the pinpad port.")

        return null
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun finishReceivingDataPacket(
        packetBuffer: MutableList<Byte>,
        waitUntil: TimeSource.Monotonic.ValueTimeMark,
    ): ReceiveResult.Packet? {
        // Both CRC bytes are expected from a single read call, so a read that returns only one
        // byte fails the packet instead of waiting for the second. CRC bytes are taken raw,
        // without DC3 unescaping, and checkCRC is left to the caller.
        val readBuffer = ByteArray(2)

        while (true) {
            val readBytesCount = try {
                (readFunc as suspend (ByteArray, Int, Int, Long) -> Int)(
                    readBuffer, 0, readBuffer.size, readTimeoutInMs)
            } catch (ex: Exception) {
                logService?.error("DesktopPlugin",
                    "Failed to read the CRC of a data packet through the pinpad port. Reason: ${ex.message}")
                return null
            }

            if (readBytesCount > 0) {
                if (readBytesCount != readBuffer.size) {
                    logService?.warn("DesktopPlugin",
                        "Could not read the CRC of a data packet through the pinpad port.")
                    return null
                }

                packetBuffer.addAll(readBuffer.asIterable())

                // Return the final data packet input
                return ReceiveResult.Packet(InputPacket.wrapData(packetBuffer.toByteArray()))
            }

            if (waitUntil.hasPassedNow()) {
                break
            }
        }

        logService?.trace("DesktopPlugin",
            "Timed out while reading the CRC of a data packet through the pinpad port.")

        return null
    }

    /**
     * Compares the first three bytes of the unpacked response with the first three bytes of the
     * sent command; if either side is shorter than three bytes, it never matches.
     */
    private fun isCommandResponsePacket(packet: ReceiveResult.Packet, command: PinPadCommand): Boolean {
        val packetBytes = packet.input.unpack()
        val commandBytes = command.toByteArray()
        val commandTagLength = 3

        if (packetBytes.size < commandTagLength || commandBytes.size < commandTagLength) {
            return false
        }

        // We only compare if both bytes arrays have at least commandTagLength bytes
        val packetCommandTag = packetBytes.sliceArray(0 until commandTagLength)
        val commandTag = commandBytes.sliceArray(0 until commandTagLength)

        return packetCommandTag.contentEquals(commandTag)
    }

    /**
     * Splits the decoded payload into a 3-character tag, a 3-digit status and the rest. A payload
     * under 6 characters or a non-numeric status gives null, which the caller turns into Fail.
     * Example: status text "013" becomes 13 and is looked up among the PinPadError codes, falling
     * back to UNKNOWN; "000" passes the remaining text to the handler chosen by command type.
     */
    private fun handleCommandResponse(command: PinPadCommand, packet: ReceiveResult.Packet): TerminalCommandExecutionResult? {
        // Expected response contents: <operationId:3> + <status:3> + <content:var>

        val decodedPacket = packet.input.unpack().decodeToString()
        logService?.trace("DesktopPlugin", "Received from pinpad: $decodedPacket")

        if (decodedPacket.length < 6) {
            return null
        }

        val statusCode = decodedPacket.substring(3, 6).toIntOrNull() ?: return null
        if (statusCode != 0) {
            val error = PinPadError.entries.find { it.code == statusCode }
            if (error == null) {
                logService?.warn("DesktopPlugin", "Received an unknown status code $statusCode.")
            }

            return TerminalCommandExecutionResult.Fail(error ?: PinPadError.UNKNOWN)
        }

        val response = decodedPacket.substring(6)

        return when (command) {
            is PinPadCommands.Open -> handleOpenCommandResponse(response)
            is PinPadCommands.Close -> handleCloseCommandResponse(response)
            is PinPadCommands.GetInformation -> handleGetInfoCommandResponse(response)
            else -> handleCommonCommandResponse(response)
        }
    }

    private fun handleOpenCommandResponse(response: String): TerminalCommandExecutionResult {
        // Set before the content is parsed, so the session counts as open even if the length
        // prefix that follows is malformed.
        _isPPCompOpen = true
        return handleCommonCommandResponse(response)
    }

    private fun handleCloseCommandResponse(response: String): TerminalCommandExecutionResult {
        _isPPCompOpen = false
        return handleCommonCommandResponse(response)
    }

    /**
     * Positions are relative to the text after the tag and status, so index 0 starts the 3-digit
     * length prefix. The model field spans 19 characters and the serial field 20. A response
     * shorter than 103 characters makes substring or replaceRange throw, which is caught and
     * reported as Fail.
     */
    private fun handleGetInfoCommandResponse(response: String): TerminalCommandExecutionResult {
        val finalInfo: String
        try {
            // The GIN response content is patched: the model data at positions 23-41
            // and the serial number at positions 83-102 (20 chars).
            val modelDataStartPosition = 23
            val modelDataEndPosition = 41
            var rawData = response.substring(modelDataStartPosition..modelDataEndPosition)

            // Keep only the model name that comes before the first ';'.
            val originalRawData = rawData.trim()
            // Example: a trimmed field "ABC;X1" keeps "ABC", which is then padded with 16 spaces
            // back to 19 characters, so later offsets are unchanged.
            rawData = originalRawData.split(';').first()
            // Pad with spaces, so the replacement doesn't modify the other values.
            rawData = rawData.padEnd(modelDataEndPosition - modelDataStartPosition + 1, ' ')
            val patchedResponse = response.replaceRange(modelDataStartPosition..modelDataEndPosition, rawData)

            val serialNumberStartPosition = 83
            val serialNumberEndPosition = 102
            // The serial given to the constructor is padded to 20 characters and replaces the one
            // the pinpad reported.
            finalInfo = patchedResponse.replaceRange(
                serialNumberStartPosition..serialNumberEndPosition,
                serial.padEnd(serialNumberEndPosition - serialNumberStartPosition + 1, ' '))
        } catch (ex: Exception) {
            logService?.error("DesktopPlugin",
                "Failed to parse the response of a GIN command. Reason: ${ex.message}")
            return TerminalCommandExecutionResult.Fail()
        }

        return handleCommonCommandResponse(finalInfo)
    }

    /**
     * Reads a 3-digit length and returns that many characters after it as OK content, ignoring any
     * characters beyond it. Empty text is OK with no content, while text under 3 characters or a
     * non-numeric length is Fail. Example: "005HELLOXYZ" gives OK("HELLO"). Content shorter than
     * the stated length makes substring throw.
     */
    private fun handleCommonCommandResponse(response: String): TerminalCommandExecutionResult {
        // Common response contents: <length:3> + <content:var>
        if (response.isEmpty()) {
            return TerminalCommandExecutionResult.OK()
        }

        if (response.length < 3) {
            return TerminalCommandExecutionResult.Fail()
        }

        val contentLength = response.substring(0, 3).toIntOrNull()
        if (contentLength != null) {
            val content = response.substring(3, 3 + contentLength)

            return TerminalCommandExecutionResult.OK(content)
        }

        return TerminalCommandExecutionResult.Fail()
    }
}
