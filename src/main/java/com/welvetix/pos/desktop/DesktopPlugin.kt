/*
 * Connects a terminal device, reached through a UsbInterface built from an optional port name, to
 * the host plugin framework. initialize creates the plugin database with five entity tables,
 * registers six named routes and stores this machine's serial number as the session terminal, and
 * only then marks the plugin initialized. Each route handler checks that the session is valid and
 * then builds a new controller from the shared USB interface, services and database, so no
 * controller outlives a request. terminate removes the same six routes, and the companion's
 * builders preset each route name so that requests reach the matching handler.
 */
package com.welvetix.pos.desktop

import com.welvetix.pos.desktop.controller.KeyValidationController
import com.welvetix.pos.desktop.controller.PayController
import com.welvetix.pos.desktop.controller.PinPadStatusController
import com.welvetix.pos.desktop.controller.PixPayController
import com.welvetix.pos.desktop.controller.TableLoadController
import com.welvetix.pos.desktop.controller.VoidController
import com.welvetix.pos.desktop.requestBuilder.DesktopPinPadStatusRequestBuilder
import com.welvetix.pos.desktop.requestBuilder.DesktopPluginPaymentRequestBuilder
import com.welvetix.pos.desktop.requestBuilder.DesktopPluginPixPaymentRequestBuilder
import com.welvetix.pos.desktop.requestBuilder.DesktopPluginTableLoadRequestBuilder
import com.welvetix.pos.desktop.requestBuilder.DesktopPluginVoidRequestBuilder
import com.welvetix.pos.desktop.requestBuilder.DesktopZoopKeyValidationRequestBuilder
import com.welvetix.pos.desktop.terminal.RemoteTerminal
import com.welvetix.pos.desktop.usb.UsbInterface
import com.welvetix.pos.desktop.utils.SystemInfo
import com.welvetix.pos.entity.ClosedShiftsEntity
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.service.datastore.storage.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.plugin.Parameters
import com.welvetix.pos.plugin.Plugin
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.DataStoreService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.route.RouteService
import com.welvetix.pos.service.transactionparser.TransactionParser
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.Version

/**
 * comPortName is only handed to UsbInterface; the plugin itself never reads it.
 */
class DesktopPlugin(
    parameters: Parameters,
    comPortName: String? = null
) : Plugin(parameters) {
    /**
     * These services are resolved through the framework's locator delegate rather than passed in,
     * so the plugin depends on the host having registered them.
     */
    private val logService: LogService by locator()
    private val routeService: RouteService by locator()
    private val zecService: ZECService by locator()
    private val configurationService: ConfigurationService by locator()
    private val platformService: PlatformService by locator()
    private val dataStoreService: DataStoreService by locator()
    private val transactionParser: TransactionParser by locator()
    private val transactionService: TransactionService by locator()
    private val reportService: ReportService by locator()

    /**
     * One interface instance is shared by every controller that the route handlers create, so all
     * requests go through the same port object.
     */
    private val usbInterface = UsbInterface(comPortName)
    private val targetApi = TargetApi("3", "+", "+")
    /**
     * Assigned only in setupDatabase, so calling clearDatabase or any route before initialize
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var pluginDatabase: Database

    override fun getTargetApi(): TargetApi {
        return targetApi
    }

    override fun getVersion(): Version {
        return Version("", "", "")
    }

    /**
     * The initialized flag is set last, after the database, routes and terminal serial are all in
     * place; handlers read the database and the serial at request time, not at registration.
     */
    override fun initialize() {
        setupDatabase()
        registerRoutes()
        setTerminal()

        setIsInitialized(true)
    }

    private fun setupDatabase() {
        // The block adds the five entity classes to the database configuration, so these are the
        // tables that clearDatabase later empties.
        pluginDatabase = dataStoreService.createDatabase(PluginConstants.DATABASE_NAME) {
            entities.addAll(
                arrayListOf(
                    DWKEntity::class,
                    LOPEntity::class,
                    TLREntity::class,
                    ClosedShiftsEntity::class,
                    TransactionEntity::class
                )
            )
        }
    }

    private fun setTerminal() {
        val desktopSerial = SystemInfo().getSerialNumber()
        // Route handlers read this value each time they build a RemoteTerminal, and clearDatabase
        // uses it to decide what to delete.
        configurationService.session.terminal = desktopSerial
        logService.info(
            "DesktopPlugin",
            "Terminal: ${configurationService.session.terminal}"
        )
    }

    /**
     * Nothing is reset automatically; clearing happens only when a caller invokes clearDatabase.
     */
    override fun resetDatabaseIfNecessary() {
        // Do nothing
    }

    /**
     * An empty terminal serial becomes null. With the default currentSerialOnly=true, an empty
     * serial returns without deleting anything, while a serial of "ABC" passes "ABC" to every
     * delete. With false, null is passed to each delete, so the rows of every serial are cleared.
     */
    fun clearDatabase(currentSerialOnly: Boolean = true) {
        val affectedSerial = configurationService.session.terminal.takeIf { currentSerialOnly && it.isNotEmpty() }
        if (currentSerialOnly && affectedSerial == null) {
            return
        }
        logService.log("DesktopPlugin", "Resetting the database.")
        // Each delete is wrapped on its own, so a failure on closed shifts, for example, is logged
        // and the transaction, table, LOP and DWK deletes still run.
        with(pluginDatabase.statement) {
            logIfFails { deleteClosedShifts(affectedSerial) }
            logIfFails { deleteTransactions(affectedSerial) }
            logIfFails { deleteTableRecord(affectedSerial) }
            logIfFails { deleteLopData(affectedSerial) }
            logIfFails { deleteDwkData(affectedSerial) }
        }
    }

    /**
     * Any Throwable is caught and only its message is logged; the caller gets no sign that a table
     * was left uncleared.
     */
    private fun logIfFails(block: () -> Unit) {
        try {
            block()
        } catch (ex: Throwable) {
            logService.log(
                "DesktopPlugin",
                "Failed to delete a database table. Reason: ${ex.message}"
            )
        }
    }

    private fun registerRoutes() {
        // Every handler follows the same pattern: session check first, then a controller built per
        // request. PAY and VOID also get a RemoteTerminal made from the terminal serial current at
        // that moment.
        routeService.add(PluginConstants.ROUTE__PAY, object : Controller {
            override suspend fun handle(it: Request) {
                // Throws before any controller or device work starts, so an invalid session never
                // reaches the port.
                ensureValidSession()
                PayController(
                    usbInterface,
                    zecService,
                    configurationService,
                    transactionParser,
                    logService,
                    pluginDatabase,
                    transactionService,
                    RemoteTerminal(usbInterface, configurationService.session.terminal)
                ).handle(it)
            }

        })

        // Table load needs no RemoteTerminal or transaction parser, unlike PAY.
        routeService.add(PluginConstants.ROUTE__TABLE_LOAD, object : Controller {
            override suspend fun handle(it: Request) {
                ensureValidSession()
                TableLoadController(
                    usbInterface,
                    zecService,
                    configurationService,
                    logService,
                    pluginDatabase,
                    transactionService
                ).handle(
                    it
                )
            }

        })

        routeService.add(PluginConstants.ROUTE__VOID, object : Controller {
            override suspend fun handle(it: Request) {
                ensureValidSession()
                VoidController(
                    configurationService,
                    usbInterface,
                    zecService,
                    logService,
                    pluginDatabase,
                    transactionParser,
                    transactionService,
                    RemoteTerminal(usbInterface, configurationService.session.terminal)
                ).handle(it)
            }
        })

        // PIX is the only route that receives platformService.
        routeService.add(PluginConstants.ROUTE__PIX, object : Controller {
            override suspend fun handle(it: Request) {
                ensureValidSession()
                PixPayController(
                    usbInterface,
                    zecService,
                    configurationService,
                    logService,
                    transactionParser,
                    pluginDatabase,
                    platformService
                ).handle(it)
            }
        })

        // The pin pad status and key validation controllers get only the port, configuration and
        // logging, with no database access.
        routeService.add(PluginConstants.ROUTE__PINPAD, object : Controller {
            override suspend fun handle(it: Request) {
                ensureValidSession()
                PinPadStatusController(
                    usbInterface,
                    configurationService,
                    logService
                ).handle(it)
            }
        })

        routeService.add(PluginConstants.ROUTE__ZOOP_KEY, object : Controller {
            override suspend fun handle(it: Request) {
                ensureValidSession()
                KeyValidationController(
                    usbInterface,
                    logService,
                    configurationService
                ).handle(it)
            }
        })
    }

    private fun ensureValidSession() {
        if (!configurationService.session.valid) {
            // The message uses the runtime class's simple name, giving "DesktopPlugin requires a
            // valid session", and the exception propagates out of the route handler.
            throw ZoopException("${this::class.simpleName} requires a valid session")
        }
    }

    /**
     * The routes are removed and the USB port is released; the database is left as it is.
     */
    override fun terminate() {
        unregisterRoutes()
        usbInterface.close()
    }

    /**
     * These names must stay identical to those in registerRoutes and the companion builders, or
     * a route would be left registered or a request would find no handler.
     */
    private fun unregisterRoutes() {
        routeService.remove(PluginConstants.ROUTE__PAY)
        routeService.remove(PluginConstants.ROUTE__TABLE_LOAD)
        routeService.remove(PluginConstants.ROUTE__VOID)
        routeService.remove(PluginConstants.ROUTE__PIX)
        routeService.remove(PluginConstants.ROUTE__PINPAD)
        routeService.remove(PluginConstants.ROUTE__ZOOP_KEY)
    }

    companion object {
        @JvmStatic
        fun createPaymentRequestBuilder(): DesktopPluginPaymentRequestBuilder {
            return DesktopPluginPaymentRequestBuilder().route(PluginConstants.ROUTE__PAY)
        }

        @JvmStatic
        fun createTableLoadRequestBuilder(): DesktopPluginTableLoadRequestBuilder {
            return DesktopPluginTableLoadRequestBuilder().route(PluginConstants.ROUTE__TABLE_LOAD)
        }

        @JvmStatic
        fun createVoidRequestBuilder(): DesktopPluginVoidRequestBuilder {
            return DesktopPluginVoidRequestBuilder().route(PluginConstants.ROUTE__VOID)
        }

        @JvmStatic
        fun createPixPaymentRequestBuilder(): DesktopPluginPixPaymentRequestBuilder {
            return DesktopPluginPixPaymentRequestBuilder().route(PluginConstants.ROUTE__PIX)
        }

        @JvmStatic
        fun createPinPadStatusRequestBuilder(): DesktopPinPadStatusRequestBuilder {
            return DesktopPinPadStatusRequestBuilder().route(PluginConstants.ROUTE__PINPAD)
        }

        @JvmStatic
        fun createZoopKeyValidationRequestBuilder(): DesktopZoopKeyValidationRequestBuilder {
            return DesktopZoopKeyValidationRequestBuilder().route(PluginConstants.ROUTE__ZOOP_KEY)
        }
    }
}
