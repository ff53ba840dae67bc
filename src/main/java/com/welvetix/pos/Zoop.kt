/*
 * Zoop is the SDK's single entry point. initialize registers the services in a shared service
 * locator, builds a valid or invalid session from the caller's initializer data, sets the enabled
 * flag and then plugs the foundation plugin. The flag must be set first because plug, the setters,
 * post and enqueue all throw a ZoopException until initialize has succeeded. Requests go to the
 * foundation plugin, and capability queries combine what every plugged plugin reports. shutdown
 * unplugs all plugins before clearing the locator, so plugins can still reach services while they
 * terminate.
 */
package com.welvetix.pos

import com.welvetix.pos.api.service.locator.get
import com.welvetix.pos.api.service.locator.optional
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.plugin.DashboardActivateRequestBuilder
import com.welvetix.pos.plugin.Parameters
import com.welvetix.pos.plugin.Plugin
import com.welvetix.pos.plugin.ZoopFoundationPlugin
import com.welvetix.pos.service.chain.ChainService
import com.welvetix.pos.service.chain.InternalChainService
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.configuration.InternalConfigurationService
import com.welvetix.pos.service.datastore.DataStoreService
import com.welvetix.pos.service.datastore.InternalDataStoreService
import com.welvetix.pos.service.eventbus.EventBusService
import com.welvetix.pos.service.eventbus.InternalEventBusService
import com.welvetix.pos.service.locator.InternalServiceLocator
import com.welvetix.pos.service.locator.addSingleton
import com.welvetix.pos.service.locator.addTransient
import com.welvetix.pos.service.log.InternalLogService
import com.welvetix.pos.service.log.InternalLogger
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.network.InternalNetworkService
import com.welvetix.pos.service.network.NetworkService
import com.welvetix.pos.service.platform.InternalPlatformService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.preferences.InternalPreferencesService
import com.welvetix.pos.service.preferences.PreferencesService
import com.welvetix.pos.service.preferences.storage.InternalStorage
import com.welvetix.pos.service.report.InternalReportService
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.InternalRouteService
import com.welvetix.pos.service.route.RouteService
import com.welvetix.pos.service.transactionparser.InternalTransactionParser
import com.welvetix.pos.service.transactionparser.TransactionParser
import com.welvetix.pos.service.transactionservice.InternalTransactionService
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.InternalZECService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.Capability
import com.welvetix.pos.type.CapabilityEvaluatorContainer
import com.welvetix.pos.type.Context
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.Session
import com.welvetix.pos.type.TestParameters
import com.welvetix.pos.type.Version
import com.welvetix.pos.utils.AtomicBoolean

import kotlin.collections.asIterable
import kotlin.collections.intersect
import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object Zoop {

    /**
     * Registry for every service; factory lambdas receive an accessor (`it`) and resolve their own
     * dependencies through it.
     */
    private val locator                 = InternalServiceLocator()
    private val plugins                 = PluginContainer()
    /**
     * Gate checked by throwsIfSystemUninitialized; true from enableSDK until disableSDK.
     */
    private val enabled                 = AtomicBoolean(false)
    /**
     * Captured when the Zoop object is first accessed, not when initialize runs, so getUptime
     * counts from that first access.
     */
    private val initialTime             = System.currentTimeMillis()

    fun isInitialized() : Boolean = enabled.get()

    internal fun getUptime() = System.currentTimeMillis() - initialTime

    // region Initialize

    fun initialize(context: Context, initializer: ((InitializeData) -> Unit)? = null): InitResult {
        // Printed on every call, including calls that return early because the SDK is already
        // initialized.
        println("[DEBUG][ZoopFoundationPlugin] Core version: ${getVersion().name}")

        // Repeated calls return SUCCESS without registering services again or invoking the new
        // initializer.
        if (isInitialized())
            return InitResult.SUCCESS
        // loadInitializationData resolves ConfigurationService, whose factory asks for
        // PreferencesService, so both setup steps must run first. enableSDK must come before
        // setupFoundationPlugin because plug refuses to run while the flag is false.
        try {
            setupCommonServices()
            setupPlatformServices(context)
            loadInitializationData(initializer)
            enableSDK()
            setupFoundationPlugin()
        } catch (err: Throwable) {
            err.printStackTrace()
            // A failure after enableSDK must not leave the SDK reported as initialized.
            disableSDK()
            return InitResult.FAIL
        }

        return InitResult.SUCCESS
    }

    private fun setupCommonServices() {
        // PreferencesService is registered later, in setupPlatformServices; the lambda only asks
        // for it when it runs.
        locator.addSingleton<ConfigurationService> { InternalConfigurationService(it.get<PreferencesService>()) }
        locator.addSingleton<RouteService>(InternalRouteService())
        locator.addSingleton<ChainService>(InternalChainService(locator))
        locator.addSingleton<EventBusService>(InternalEventBusService())
        locator.addSingleton<TransactionParser>(InternalTransactionParser())
        locator.addTransient<ReportService> { InternalReportService() }
        locator.addTransient<TransactionService> { InternalTransactionService(it.get()) }

        // Five dependencies are resolved through the accessor; the fourth uses optional() instead
        // of get().
        locator.addSingleton<ZECService>    {
            InternalZECService(it.get(), it.get(), it.get(), it.optional(), it.get())
        }
    }

    /**
     * Each factory closes over the Context given to initialize, so every platform, preferences and
     * data store instance it builds uses that context.
     */
    private fun setupPlatformServices(context: Context) {
        locator.addSingleton<LogService>    { InternalLogService(InternalLogger(), it.get<ConfigurationService>()) }
        locator.addTransient<PlatformService> { InternalPlatformService(context) }
        locator.addTransient<PreferencesService> { InternalPreferencesService(InternalStorage(context)) }
        locator.addTransient<NetworkService> { InternalNetworkService(it.get()) }
        locator.addTransient<DataStoreService> { InternalDataStoreService(context, it.get(), it.get()) }
    }

    /**
     * With a null initializer, credentials stay null and the session becomes invalid.
     */
    private fun loadInitializationData(initializer: ((InitializeData) -> Unit)?) {
        val data = InitializeData()
        initializer?.invoke(data)

        // Only credentials decide the session kind; endpoints are copied in both branches when
        // present.
        if (data.credentials == null)
            setInvalidSession(data)
        else
            setValidSession(data)
    }

    private fun setInvalidSession(data: InitializeData) {
        // The cast holds because setupCommonServices registers InternalConfigurationService; any
        // other registration would throw here, and initialize would return FAIL.
        val configurationService = locator.accessor().get<ConfigurationService>() as InternalConfigurationService

        configurationService.session = (Session.Invalid().apply {
            data.endpoints?.let {
                lambdaEndpoint(it.lambdaEndpoint)
                hostEndpoint(it.hostEndpoint)
                asyncConfirmEndpoint(it.asyncConfirmEndpoint)
            }
        })
    }

    private fun setValidSession(data: InitializeData) {
        val configurationService = locator.accessor().get<ConfigurationService>() as InternalConfigurationService
        // Non-null here because loadInitializationData calls this only when credentials is set.
        val credentials = data.credentials!!

        // Throws on the first empty field; initialize catches it and returns FAIL before the SDK
        // is enabled.
        credentials.validCredentials()

        configurationService.session = (Session.Valid().apply {
            marketplace(credentials.marketplace)
            seller(credentials.seller)
            // The terminal is taken from the session already held by the configuration service, so
            // the new session keeps it while replacing the credentials.
            terminal(configurationService.session.terminal)
            accessKey(credentials.accessKey)
            data.endpoints?.let {
                lambdaEndpoint(it.lambdaEndpoint)
                hostEndpoint(it.hostEndpoint)
                asyncConfirmEndpoint(it.asyncConfirmEndpoint)
            }
        })
    }

    /**
     * Fields are checked in order, e.g. marketplace "m", seller "" and accessKey "" fail with the
     * seller message only.
     */
    private fun InitializeData.Credentials.validCredentials() {
        if (marketplace.isEmpty())
            throw ZoopException("marketplace not provided on initialization")

        if (seller.isEmpty())
            throw ZoopException("seller not provided on initialization")

        if (accessKey.isEmpty())
            throw ZoopException("accessKey not provided on initialization")
    }

    private fun setupFoundationPlugin() {
        // Parameters wraps the shared locator, which gives the plugin access to the registered
        // services.
        val foundation = ZoopFoundationPlugin(constructorParameters())

        plug(foundation)
    }

    private fun enableSDK() {
        // Leaves the flag unchanged if it is already true.
        enabled.compareAndSet(false, true)
    }

    fun shutdown() {
        // Always takes the first plugin because unplug removes it, so the loop ends once the
        // container is empty.
        while (plugins.isNotEmpty()) {
            val plugin = plugins.first()

            unplug(plugin)
        }

        // Runs after every plugin has terminated; clearing it earlier would remove services that
        // terminate might resolve.
        locator.clear()
        disableSDK()
    }

    private fun disableSDK() {
        // With the flag false again, a later initialize re-registers services into the cleared
        // locator.
        enabled.compareAndSet(true, false)
    }

    // endregion Initialize

    // region Plugins

    @Suppress("MemberVisibilityCanBePrivate") //part of public api
    fun constructorParameters() = Parameters(locator)

    /**
     * Added to the container before initialize is called, so a plugin whose initialize throws
     * stays listed. Returns this so calls can be chained.
     */
    fun <T: Plugin> plug(plugin: T): Zoop {
        throwsIfSystemUninitialized("plug(...)")

        plugins.add(plugin)
        plugin.initialize()
        return this
    }

    /**
     * Does not require an initialized SDK; terminate is skipped for plugins that report they are
     * not initialized, but they are removed either way.
     */
    fun unplug(plugin: Plugin): Zoop {
        if (plugin.isInitialized)
            plugin.terminate()

        plugins.remove(plugin)
        return this
    }

    inline fun <reified T : Plugin> hasPlugin()          = hasPlugin(T::class)
    @Suppress("MemberVisibilityCanBePrivate") //part of public api
          fun hasPlugin(klass: KClass<*>)                = plugins.find(klass) != null

    /**
     * as? yields null both when no plugin of that class is found and when the found plugin is not
     * a T.
     */
    inline fun <reified T : Plugin> findPlugin(): T? = findPlugin(T::class) as? T
    @Suppress("MemberVisibilityCanBePrivate") //part of public api
          fun findPlugin(klass: KClass<*>): Plugin? = plugins.find(klass)

    /**
     * toList returns a snapshot, so callers iterating it are unaffected by later plug or unplug
     * calls.
     */
    @Suppress("MemberVisibilityCanBePrivate") //part of public api
          fun getPlugins(): Iterable<Plugin> = plugins.toList()


    /**
     * Throws NullPointerException when the foundation plugin is not plugged, for example after it
     * was unplugged.
     */
    @Suppress("MemberVisibilityCanBePrivate") //part of public api
          fun getFoundation(): ZoopFoundationPlugin = findPlugin<ZoopFoundationPlugin>()!!

    // endregion Plugins

    // region Setter

    fun setLogLevel(level: LogLevel) {
        // Every setter checks the flag, then resolves ConfigurationService anew on each call and
        // forwards the value unchanged.
        throwsIfSystemUninitialized("setLogLevel(...)")

        locator.accessor().get<ConfigurationService>().logLevel = level
    }

    fun setEnvironment(environment: Environment) {
        throwsIfSystemUninitialized("setEnvironment(...)")

        locator.accessor().get<ConfigurationService>().environment = environment
    }

    fun setStrict(value: Boolean) {
        throwsIfSystemUninitialized("setStrict(...)")

        locator.accessor().get<ConfigurationService>().isStrictMode = value
    }

    fun setTimeout(time_in_milliseconds: Long) {
        throwsIfSystemUninitialized("setTimeout(...)")

        locator.accessor().get<ConfigurationService>().timeout = time_in_milliseconds
    }

    fun setPasswordPromptThreshold(value: Long) {
        throwsIfSystemUninitialized("setPasswordPromptThreshold(...)")

        locator.accessor().get<ConfigurationService>().passwordPromptThreshold = value
    }

    fun setMaxTransactionValue(value: Long) {
        throwsIfSystemUninitialized("setMaxTransactionValue(...)")

        locator.accessor().get<ConfigurationService>().maxTransactionValue = value
    }

    fun setSendErrorLogs(value: Boolean) {
        throwsIfSystemUninitialized("setSendErrorLogs(...)")

        locator.accessor().get<ConfigurationService>().sendErrorLogs = value
    }

    fun setSendMetrics(value: Boolean) {
        throwsIfSystemUninitialized("setSendMetrics(...)")

        locator.accessor().get<ConfigurationService>().sendMetrics = value
    }

    fun addLogInterceptor(interceptor: LogService.Interceptor) {
        throwsIfSystemUninitialized("addLogInterceptor(...)")

        // Interceptors are registered on the LogService singleton, the same instance the
        // ConfigurationService-backed logger uses.
        locator.accessor().get<LogService>().addInterceptor(interceptor)
    }

    fun removeLogInterceptor(interceptor: LogService.Interceptor) {
        throwsIfSystemUninitialized("removeLogInterceptor(...)")

        locator.accessor().get<LogService>().removeInterceptor(interceptor)
    }

    fun setTestParameters(testParameters: TestParameters) {
        throwsIfSystemUninitialized("setTestParameters(...)")

        // Uses the same cast as session setup, since test parameters are set on the concrete
        // configuration service.
        val configurationService = locator.accessor().get<ConfigurationService>() as InternalConfigurationService

        configurationService.testParameters = testParameters
    }
    // endregion

    // region Processing

    fun post(request: Request) {
        // The initialization check runs only at call time; the request is processed later on the
        // Default dispatcher, and failures there, such as a missing foundation plugin, never reach
        // the caller.
        throwsIfSystemUninitialized("post(...)")

        GlobalScope.launch(Dispatchers.Default) {
            val plugin = getFoundation()

            plugin.processRequest(request)
        }
    }

    /**
     * Unlike post, this suspends the caller until processRequest finishes, so exceptions propagate
     * to the caller.
     */
    suspend fun enqueue(request: Request) {
        throwsIfSystemUninitialized("enqueue(...)")

        val plugin = getFoundation()

        plugin.processRequest(request)
    }

    // endregion

    // region Capabilities
    fun getGlobalCapability(): Capability = plugins
            .map { it.getCapability() }
            .reduce { capOne, capTwo -> capOne + capTwo }

    /**
     * For each plugin, the requested names are intersected with the names its capability reports,
     * and each match adds that plugin's evaluator. For example, names ("a", "b") with plugins
     * offering {a} and {b, c} yield a from the first plugin and b from the second. A name no
     * plugin offers is left out, and a name offered by two plugins is passed to add twice, in
     * plugin order.
     */
    fun queryCapability(vararg names: String): Capability {
        val evaluatorContainer = CapabilityEvaluatorContainer()
        val iterableNames = names.asIterable()

        plugins
                .map { it.getCapability() }
                .map { Pair(it, iterableNames.intersect(it.allCapabilitiesName)) }
                .filter { it.second.isNotEmpty() }
                .forEach { pair ->
                    pair.second.forEach { name ->
                        evaluatorContainer.add(name, pair.first.getCapabilityEvaluator(name))
                    }
                }

        return Capability(evaluatorContainer)
    }

    // endregion

    // region Others

    @Suppress("MemberVisibilityCanBePrivate") //part of public api
    fun createDashboardActivationRequestBuilder(): DashboardActivateRequestBuilder = ZoopFoundationPlugin.createDashboardActivationRequestBuilder()

    /**
     * Read from the foundation plugin's companion, so it works before initialize; initialize
     * itself logs it.
     */
    fun getVersion(): Version = ZoopFoundationPlugin.VERSION

    // endregion

    // region Checker

    private fun throwsIfSystemUninitialized(methodName: String) {
        // Shared guard whose message names the blocked method, e.g. "cannot call method post(...)
        // while sdk system is uninitialized".
        if (!isInitialized())
            throw ZoopException("cannot call method $methodName while sdk system is uninitialized")
    }

    private fun throwsIfSystemInitialized(methodName: String) {
        if (isInitialized())
            throw ZoopException("cannot call method $methodName after sdk get initialized")
    }

    // endregion
}
