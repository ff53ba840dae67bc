/*
 * Base for payment plugins that expose one pay route per plugin class. Initialization registers
 * the route with the route service before the subclass hook, and termination removes it before its
 * own hook. Each pay request first activates the terminal when isTerminalActive reports false,
 * passing the shared configuration service to the activation hooks. It then runs the pre, main and
 * post transaction hooks in that order.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.route.RouteService
import com.welvetix.pos.type.Request

abstract class TransactionalPlugin(parameters: Parameters) : Plugin(parameters) {
    companion object {
        @JvmStatic
        fun createPaymentRequestBuilder() {
        }
    }

    /**
     * An exception from activation propagates out of handle, so no transaction is attempted.
     */
    inner class PayController : Controller {
        override suspend fun handle(request: Request) {
            // If the Terminal is not Active, Activate it
            ensureTerminalActive()

            // Make the Transaction
            internalMakeTransaction(request)
        }
    }

    /**
     * A class with no simple name, such as an anonymous subclass, falls back to the literal; a
     * subclass named CardPlugin gets route CardPlugin/pay.
     */
    private val pluginName = (this::class.simpleName ?: "TransactionalPlugin")
    private val payRoute = "${pluginName}/pay"

    private val route: RouteService by locator()
    private val configuration: ConfigurationService by locator()

    /**
     * Final so subclasses cannot skip route registration; the route already exists when
     * onInitialize runs.
     */
    final override fun initialize() {
        super.initialize()
        registerRoutes()
        onInitialize()
    }

    abstract fun onInitialize()

    private fun registerRoutes() {
        route.add(payRoute, PayController())
    }

    /**
     * Ensures that the Terminal is Active before continuing to process the Transaction
     */
    private suspend fun ensureTerminalActive() {
        // If the Terminal is Already Active, Continue
        if (isTerminalActive()) {
            // An already active terminal skips all three activation hooks.
            return
        }

        // Do Whatever is Necessary before Activating the Terminal
        preTerminalActive(configuration)

        // Activate the Terminal
        activeTerminal(configuration)

        // Do any Post TerminalActive Logic
        postTerminalActive(configuration)
    }

    abstract suspend fun isTerminalActive(): Boolean

    open suspend fun preTerminalActive(configuration: ConfigurationService) {}

    abstract suspend fun activeTerminal(configuration: ConfigurationService)

    open suspend fun postTerminalActive(configuration: ConfigurationService) {}

    /**
     * An exception from makeTransaction skips postTransaction.
     */
    private suspend fun internalMakeTransaction(request: Request) {
        // Do whatever is necessary before making the transaction
        preTransaction(request)

        // Make the transaction
        makeTransaction(request)

        // Do whatever is necessary after making the transaction
        postTransaction(request)
    }

    open suspend fun preTransaction(request: Request) {}

    abstract suspend fun makeTransaction(request: Request)

    open suspend fun postTransaction(request: Request) {}

    /**
     * Final so the pay route is always removed, and removed before onTerminate runs.
     */
    final override fun terminate() {
        unregisterRoutes()
        onTerminate()
    }

    abstract fun onTerminate()

    private fun unregisterRoutes() {
        route.remove(payRoute)
    }
}
