/*
 * Answers a PIN Pad status request in a fixed order: clear the status flag, take the request's
 * callback, try to open the device, then report the flag. Any error while opening is rethrown as a
 * connectivity exception, so no status payload is sent in that case.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.pos.desktop.extension.suitableCallback
import com.welvetix.pos.desktop.requestBuilder.PinPadStatusResponse
import com.welvetix.pos.desktop.terminal.RemoteTerminal
import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.desktop.utils.runBlocking
import com.welvetix.pos.exception.ZoopUnavailableConnectivityException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

/**
 * Reports whether a PIN Pad could be opened through the USB manager.
 * Throws if connecting to the device fails.
 */
internal class PinPadStatusController(
    private val usbManager: UsbInterface,
    private val configurationService: ConfigurationService,
    private val logService: LogService
) : Controller {

    private lateinit var callback: CallbackCallable
    /**
     * Rebuilt on every status check with the session's terminal info, and given the log service
     * before any command runs.
     */
    internal lateinit var terminal: RemoteTerminal

    private var pinPadIsConnected: Boolean = false

    override suspend fun handle(request: Request) {
        reset()
        setCallbacks(request)
        checkStatus()
        notifyStatus()
    }

    private fun reset() {
        pinPadIsConnected = false
    }

    private fun setCallbacks(request: Request) {
        callback = request.suitableCallback()
    }

    private fun checkStatus() {
        // The flag holds whatever the open attempt returned; it is false when the device opened
        // but the Open command was not ok.
        pinPadIsConnected = try {
            connectToDevice()
        } catch (throwable: Throwable) {
            val reason = throwable.message
            println("Failed to connect to any PIN Pad device. Reason: $reason")
            // The original throwable is kept as the cause, and notifyStatus is skipped.
            throw ZoopUnavailableConnectivityException(
                throwable,
                "Failed to connect to any PIN Pad device."
            )
        }
    }

    private fun connectToDevice(): Boolean {
        terminal = RemoteTerminal(
            connection = usbManager,
            serial = configurationService.session.terminal
        )
        terminal.logService = logService
        // The Boolean returned by usbManager.open becomes the status; inside, the Open command is
        // run through the project's runBlocking helper and its isOk is passed back.
        return usbManager.open {
            runBlocking {
                terminal.execute(PinPadCommands.Open()).isOk
            }
        }
    }

    private fun notifyStatus() {
        callback.success(
            response = PinPadStatusResponse(pinPadIsConnected)
        )
    }

}
