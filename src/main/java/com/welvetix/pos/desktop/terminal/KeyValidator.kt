/*
 * Opens a USB connection to the PinPad, then sends a GDU key-check command for each KeyIndex in
 * declaration order and returns the first index the terminal answers OK to. Afterwards it closes
 * the terminal connection and then the USB port. Errors come back as the second element of the
 * pair rather than being thrown. The key falls back to index33 when nothing matches or a step
 * fails. connectToDevice must run before hasKey, because it creates the terminal that hasKey uses.
 */
package com.welvetix.pos.desktop.terminal

import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.desktop.utils.KeyIndex
import com.welvetix.pos.desktop.utils.runBlocking
import com.welvetix.pos.exception.ZoopUnavailableConnectivityException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.TerminalCommandExecutionResult

class KeyValidator(private val usbManager: UsbInterface,
                   private val logService: LogService,
                   private val configurationService: ConfigurationService) {
    /**
     * Assigned only in connectToDevice; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var terminal: RemoteTerminal

    suspend fun handle(): Pair<KeyIndex, Exception?> {
        var key: KeyIndex = KeyIndex.index33
        return try {
            connectToDevice()
            // The loop breaks on the first match, so the order of KeyIndex.entries decides which
            // index wins when several keys answer OK.
            for (index in KeyIndex.entries) {
                if (hasKey(index)) {
                    key = index
                    break
                }
            }
            if (terminal.isOpen) {
                terminal.closeConnection()
            }
            // This nested try lets a failure while closing USB still return the key that was
            // found, together with the exception.
            try {
                if (usbManager.isOpen) {
                    usbManager.close()
                }

                Pair(key, null)
            } catch (e: Exception) {
                Pair(key, e)
            }
        } catch (e: Exception) {
            Pair(key, e)
        }
    }

    private fun connectToDevice() {
        terminal = RemoteTerminal(usbManager, configurationService.session.terminal)
        terminal.logService = logService

        // runBlocking bridges into the suspend execute call, and the lambda yields whether the
        // PinPad Open command succeeded; a false result from open becomes an exception.
        val isConnected = usbManager.open {
            runBlocking { terminal.execute(PinPadCommands.Open()).isOk }
        }

        if (!isConnected) {
            throw ZoopUnavailableConnectivityException("The PinPad is not connected to the computer's USB port.")
        }
    }

    private suspend fun hasKey(keyIndex: KeyIndex): Boolean {
        val keyCryptography = "3"
        // The payload joins the fixed GDU prefix, the cryptography digit and the key index value.
        val keyValidationCommand = PinPadCommands.CheckZoopKey("GDU003${keyCryptography}${keyIndex.value}")
        val result = terminal.execute(keyValidationCommand)

        // A failure is only logged; hasKey then returns false, so handle moves on to the next
        // index.
        if (result is TerminalCommandExecutionResult.Fail) {
            logService.warn(
                "DesktopPlugin", "Execution of `GDU` command was unsuccessful " +
                        "with index = ${keyIndex.value}. Reason: ${result.message}"
            )
        }

        return result.isOk
    }
}
