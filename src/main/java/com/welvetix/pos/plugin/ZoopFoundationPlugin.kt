/*
 * Sets up the foundation plugin's runtime services. initialize builds the request middleware
 * chain, attaches a log interceptor, registers the dashboard activation route, sets the
 * initialized flag and then starts metrics publishing, in that order. Services come from locator
 * delegates, and metricsPublisher is built from three of them when the object is constructed.
 * terminate only removes the route and clears the flag; the chain middlewares and log interceptor
 * stay registered. When strict mode is on, the four foundation capability evaluators are also
 * added to the capability container.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.capability.DeveloperModeCapabilityEvaluator
import com.welvetix.pos.capability.EmulatorCapabilityEvaluator
import com.welvetix.pos.capability.HookCapabilityEvaluator
import com.welvetix.pos.capability.PrivilegedModeCapabilityEvaluator
import com.welvetix.pos.middleware.ApplicationEventNotifierMiddleware
import com.welvetix.pos.middleware.CapabilityValidatorMiddleware
import com.welvetix.pos.middleware.HeimdallMiddleware
import com.welvetix.pos.middleware.LogReportMiddleware
import com.welvetix.pos.middleware.RouteMiddleware
import com.welvetix.pos.middleware.SessionSecurityMiddleware
import com.welvetix.pos.middleware.TransactionLimitMiddleware
import com.welvetix.pos.plugin.public_.controller.DashboardActivationController
import com.welvetix.pos.service.chain.ChainService
import com.welvetix.pos.service.chain.InternalChainService
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.DataStoreService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.route.RouteService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.Capability
import com.welvetix.pos.type.CapabilityEvaluatorContainer
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.Version

import kotlin.jvm.JvmStatic

class ZoopFoundationPlugin(parameters: Parameters) : ServicePlugin(parameters) {
    private val platformService: PlatformService by locator()
    private val configurationService: ConfigurationService by locator()
    private val chainService: ChainService by locator()
    private val logService: LogService by locator()
    private val zecService: ZECService by locator()
    private val routeService: RouteService by locator()
    private val dataStoreService: DataStoreService by locator()
    /**
     * This initializer runs during construction, so it reads the configuration, ZEC and platform
     * delegates at that point, before initialize is called.
     */
    private val metricsPublisher =
        MetricsPublisher(configurationService, zecService, platformService)

    /**
     * The three strings are passed straight to Plugin.TargetApi; how they are matched is decided
     * there.
     */
    override fun getTargetApi(): Plugin.TargetApi = Plugin.TargetApi(
        "3",
        "+",
        "+",
    )

    override fun getVersion(): Version = VERSION

    override fun initialize() {
        super.initialize()
        // The chain is filled before the route is registered and before the plugin is marked
        // initialized, so a request arriving after initialization finds its middlewares already in
        // place.
        setupChain()
        logService.addInterceptor(LogPublisher(configurationService, zecService, platformService))
        registerRoutes()
        setIsInitialized(true)
        // Metrics publishing starts last, after the initialized flag is set.
        metricsPublisher.run()
    }

    private fun setupChain() {
        // Middlewares are handed to the chain in this sequence; changing the order of these calls
        // changes the order the chain holds them in.
        chainService.use(RouteMiddleware())
        chainService.use(ApplicationEventNotifierMiddleware())
        chainService.use(CapabilityValidatorMiddleware(this))
        chainService.use(LogReportMiddleware())
        chainService.use(TransactionLimitMiddleware())
        // Routes reachable without an authenticated session
        chainService.use(SessionSecurityMiddleware(listOf(
            "ZoopFoundationPlugin/dashboard_activation",
            "public/[\\d\\w]+/zoopKey",
            "public/[\\d\\w]+/apiSettings",
            "public/[\\d\\w]+/cardDetection",
            "public/[\\d\\w]+/publicDevice",
        )))
        chainService.use(HeimdallMiddleware())
    }

    private fun registerRoutes() {
        // This route string must match the first session-exempt entry in setupChain and the one
        // preset by createDashboardActivationRequestBuilder, or the route and its exemption no
        // longer line up.
        routeService.add(
            "ZoopFoundationPlugin/dashboard_activation",
            DashboardActivationController(
                configurationService,
                zecService,
                logService
            ),
        )
    }

    override fun terminate() {
        unregisterRoutes()
        setIsInitialized(false)
    }

    override fun resetDatabaseIfNecessary() {
        logService.log("ZoopFoundationPlugin", "No need to reset data on ZoopFoundationPlugin")
    }

    private fun unregisterRoutes() {
        routeService.remove("ZoopFoundationPlugin/dashboard_activation")
    }

    /**
     * The cast throws ClassCastException if the located ChainService is not an
     * InternalChainService.
     */
    internal suspend fun processRequest(request: Request) {
        (chainService as InternalChainService).process(request)
    }

    override fun configureCapability(container: CapabilityEvaluatorContainer) {
        super.configureCapability(container)
        // Outside strict mode, only the capabilities added by the superclass stay in the
        // container.
        if (!configurationService.isStrictMode) return
        getFoundationCapability().let { foundationCapability ->
            foundationCapability.allCapabilitiesName.forEach {
                // Each capability name is copied into the caller's container with its own
                // evaluator, so strict mode gets all four foundation checks.
                container.add(it, foundationCapability.getCapabilityEvaluator(it))
            }
        }
    }

    /**
     * A new container is built on each call, so every caller gets fresh evaluators, all using the
     * same platformService.
     */
    fun getFoundationCapability(): Capability {
        return CapabilityEvaluatorContainer().apply {
            add(CAPABILITY_DEVELOPER_MODE, DeveloperModeCapabilityEvaluator(platformService))
            add(CAPABILITY_PRIVILEGED_MODE, PrivilegedModeCapabilityEvaluator(platformService))
            add(CAPABILITY_HOOK, HookCapabilityEvaluator(platformService))
            add(CAPABILITY_EMULATOR, EmulatorCapabilityEvaluator(platformService))
        }.let { Capability(it) }
    }

    companion object {
        @JvmStatic
        internal val VERSION = Version("5.1.3",
            "HEAD",
            "d4fbcdb1f0f098896e5b2cdf76fc58961695f2c6")

        @JvmStatic
        internal val DATABASE_NAME = ZoopFoundationPlugin::class.simpleName.toString()

        const val CAPABILITY_DEVELOPER_MODE = "ZOOP_STANDARD_CAPABILITY_DEVELOPER_MODE"
        const val CAPABILITY_PRIVILEGED_MODE = "ZOOP_STANDARD_CAPABILITY_PRIVILEGED_MODE"
        const val CAPABILITY_HOOK = "ZOOP_STANDARD_CAPABILITY_HOOK"
        const val CAPABILITY_EMULATOR = "ZOOP_STANDARD_CAPABILITY_EMULATOR"

        /**
         * The builder comes preset with the dashboard activation route, so callers only add the
         * request data.
         */
        @JvmStatic
        fun createDashboardActivationRequestBuilder(): DashboardActivateRequestBuilder = DashboardActivateRequestBuilder()
            .route("ZoopFoundationPlugin/dashboard_activation")
    }
}
