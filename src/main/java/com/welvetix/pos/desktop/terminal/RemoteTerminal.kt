/*
 * Adapts a USB connection to the Terminal contract by wrapping it in a Protocol that reads and
 * writes through the connection's own read and write functions. Commands go through execute, which
 * fails at once when the link is closed, hands the current logService to the protocol, and runs a
 * polling watcher that aborts the protocol once cancellation is requested.
 */
package com.welvetix.pos.desktop.terminal

import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.desktop.utils.KeyIndex
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.TerminalType
import com.welvetix.pos.type.ApplicationMessageHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RemoteTerminal(
    private val connection: UsbInterface,
    private val serial: String
) : Terminal() {

    /**
     * Open state comes from the protocol session, while isConnected reports the USB link itself,
     * so the two can differ.
     */
    override val isOpen: Boolean
        get() = protocol.isPPCompOpen

    override val type: TerminalType
        get() = TerminalType.Mobile

    override val isConnected: Boolean
        get() = connection.isOpen

    /**
     * Method references route every protocol read and write straight to this connection.
     */
    internal val protocol =
        Protocol(
            connection::read,
            connection::write,
            serial
        )

    init {
        // Each protocol message is forwarded as a Display notification using its toString form.
        protocol.onMessage = {
            notify(
                ApplicationMessageHandler.MessageType.Display,
                it.toString()
            )
        }
    }

    /**
     * Pushed to the protocol at each execute call, so a change here applies from the next command.
     */
    var logService: LogService? = null

    fun setKeyIndex(newIndex: KeyIndex) {
        protocol.keyIndex = newIndex
    }

    override suspend fun execute(command: PinPadCommand): TerminalCommandExecutionResult {

        if (!connection.isOpen) {
            println("not opened!")
            return TerminalCommandExecutionResult.Fail(
                PinPadError.COMMUNICATION
            )
        }

        protocol.logService = logService

        return coroutineScope {
            // Polls every 500 ms; with a null token the check stays false and the loop runs until
            // the job is cancelled.
            val abortJob = GlobalScope.launch {
                while (cancellationToken?.isCancelRequested != true) {
                    delay(500)
                }

                logService?.info("DesktopPlugin", "cancel was requested, sending can")
                protocol.abort()
            }

            // Any exception becomes a generic Fail, and finally cancels the watcher so it stops
            // polling once the command ends either way.
            return@coroutineScope try {
                protocol.executeCommand(command)
            } catch (ex: Exception) {
                logService?.error(
                    "DesktopPlugin",
                    "Failed to dispatch or execute a pinpad command. " +
                            "Reason: ${ex.message}"
                )
                TerminalCommandExecutionResult.Fail()
            } finally {
                abortJob.cancel()
            }
        }
    }

    override suspend fun closeConnection() {
        connection.close()
    }
}
