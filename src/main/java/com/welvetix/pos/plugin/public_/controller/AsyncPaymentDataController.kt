/*
 * Reports whether a terminal already has stored payment data. handle sets the callback and serial
 * number, then processRequest checks the database statement for table-load or Dwk data. The answer
 * goes only through the callback, and handle returns nothing itself.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.extension.suitableCallback
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class AsyncPaymentDataController(
    private val logService: LogService,
    private val database: Database,
    private val configurationService: ConfigurationService,
) : Controller {

    private lateinit var callback: CallbackCallable
    private lateinit var serialNumber: String

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()
        // A request with an empty serial number uses the terminal of the current session instead.
        serialNumber = request.suitableSerialNumber().takeIf { it.isNotEmpty() } ?: configurationService.session.terminal

        logService.log("ZoopFoundationPlugin", "Processing AsyncPaymentData")
        processRequest()
    }

    private fun processRequest() {
        val hasTableLoad = database.statement.hasTableLoad(serialNumber)
        val hasDwk = database.statement.hasDwkData(serialNumber)
        // Fails only when both kinds of data are missing; either one alone counts as success.
        if (!hasTableLoad && !hasDwk)
            callback.fail(ZoopException("No data found, a payment must be made first"))
        else
            callback.success(true)
    }
}
