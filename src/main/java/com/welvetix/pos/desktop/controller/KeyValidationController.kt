/*
 * Handles a key-validation request: it keeps the request's callback, runs a new KeyValidator, and
 * maps the outcome onto that callback.
 */
package com.welvetix.pos.desktop.controller

import com.welvetix.pos.desktop.extension.suitableCallback
import com.welvetix.pos.desktop.requestBuilder.DesktopZoopKeyValidationResponse
import com.welvetix.pos.desktop.terminal.KeyValidator
import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

/**
 * Validates the Zoop key and reports success or the failure cause to the request callback.
 */
internal class KeyValidationController(
    private val usbManager: UsbInterface,
    private val logService: LogService,
    private val configurationService: ConfigurationService
) : Controller {

    /**
     * Set from each incoming request before use, so a call only ever answers the request it
     * handles.
     */
    private lateinit var callback: CallbackCallable

    override suspend fun handle(request: Request) {
        setCallbacks(request)

        val keyValidator = KeyValidator(usbManager, logService, configurationService)
        // The second element carries the failure; null means validation passed.
        val result = keyValidator.handle()

        if (result.second == null) {
            callback.success(DesktopZoopKeyValidationResponse(hasKey = true))
        } else {
            // The null check above guarantees the failure is present here.
            callback.fail(result.second!!)
        }
    }

    private fun setCallbacks(request: Request) {
        this.callback = request.suitableCallback()
    }

}
