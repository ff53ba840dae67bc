/*
 * Buffers log entries reported through the LogService interceptor hook and sends them in batches
 * as a ZEC event when an important entry arrives. onLog builds an entry, addLog appends it to a
 * bounded list under the mutex, and onLogAdded calls send only for the levels in
 * targetOutboundLevels. send throttles through lastDispatchingTime, then launches a background
 * coroutine. That coroutine gathers session, version, device, OS and configuration data, takes the
 * buffer through dumpLogs and posts the whole batch. Entries of other levels wait in the buffer
 * and go out with the next batch that is sent.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.Zoop
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.ZoopApi
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlin.math.abs

class LogPublisher(
    private val configurationService: ConfigurationService,
    private val zecService: ZECService,
    private val platformService: PlatformService
) : LogService.Interceptor {

    /**
     * Capacity of pendingLogs: with 150 entries buffered, each new add drops the last entry before
     * appending, so the first 149 are kept and only the final slot changes.
     */
    private var maxLogLines: Int = 150
    /**
     * Levels that trigger a dispatch; entries of any other level are buffered but never start a
     * send themselves.
     */
    private var targetOutboundLevels: ArrayList<LogLevel> = ArrayList(listOf(LogLevel.Critical, LogLevel.Error))
    private var lastDispatchingTime: Long = 0L
    /**
     * Throttle window in milliseconds, used both by the spacing check in send and as the offset
     * added by computeDispatchTime.
     */
    private var dispatchTick: Int = 3000
    // Handler for failures of the background log dispatch
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }
    /**
     * Guards pendingLogs and its replacement; addLog and dumpLogs both take it, so an entry is
     * never appended to a list while that list is being handed off.
     */
    private val mutex = Mutex()

    /**
     * Swaps in a fresh empty list under the lock and returns the old one reversed, so the batch is
     * newest first: entries A, B, C come back as C, B, A.
     */
    private suspend fun dumpLogs(): List<LogEvent.Log> {
        val disposableLogs = mutex.withLock {
            pendingLogs.also { pendingLogs = ArrayList(maxLogLines) }
        }
        return disposableLogs.reversed()
    }

    /**
     * Replaced rather than cleared on each dump, so a list already handed to a dispatch is not
     * touched by later adds.
     */
    private var pendingLogs: MutableList<LogEvent.Log> = ArrayList(maxLogLines)

    /**
     * Does nothing unless sendErrorLogs is enabled at the time of the call; each entry is stamped
     * with the current epoch milliseconds.
     */
    override fun onLog(level: LogLevel, category: String, message: String) {
        if (!configurationService.sendErrorLogs) {
            return
        }

        val log = LogEvent.Log(
            timestamp = Clock.System.now().toEpochMilliseconds(),
            level = level,
            category = category,
            message = message
        )

        addLog(log)
    }

    /**
     * runBlocking lets this non-suspending callback take the suspending mutex, blocking the
     * calling thread until the lock is free; the level check runs only after the lock is released.
     */
    private fun addLog(log: LogEvent.Log) {
        runBlocking {
            mutex.withLock {
                // When the buffer is full, the most recent entry is replaced
                if (pendingLogs.size > maxLogLines - 1) {
                    pendingLogs.removeLast()
                }
                pendingLogs.add(log)
            }
        }
        onLogAdded(log = log)
    }

    private fun onLogAdded(log: LogEvent.Log) {
        if (!targetOutboundLevels.contains(log.level)) {
            return
        }

        send()
    }

    @Synchronized
    private fun send() {
        if (pendingLogs.isEmpty()) return
        // computeDispatchTime stores now + 3000, so after a dispatch at time T, calls are skipped
        // while now lies strictly between T and T+6000; at T+1000 the gap is 2000 < 3000. The
        // initial value 0 is far from the current clock, so the first call passes.
        if (abs(lastDispatchingTime - Clock.System.now().toEpochMilliseconds()) < dispatchTick) return
        // Recorded before launching, so calls that arrive while the coroutine is still running are
        // already rejected by the check above.
        computeDispatchTime()

        // The handler discards failures; if one happens before dumpLogs is reached, the entries
        // stay buffered for the next send, and if it happens after, that batch is gone.
        GlobalScope.launch(Dispatchers.Default + coroutineExceptionHandler) {
            val credentials = ZECService.Event.Credentials(
                marketplace = configurationService.session.marketplace,
                seller = configurationService.session.seller,
                terminal = configurationService.session.terminal
            )

            // Plugins are keyed by class simpleName, which can be null; plugins that share a
            // simple name collapse to one entry, and associate keeps the last one.
            val version = LogEvent.Version(
                api = ZoopApi.version.name,
                core = Zoop.getVersion().name,
                plugins = Zoop.getPlugins().associate { it::class.simpleName to it.getVersion().name }
            )

            val device = LogEvent.Device(
                model = platformService.device.model,
                manufacturer = platformService.device.manufacturer,
                serial = configurationService.session.terminal,
                type = platformService.device.type,
                brand = platformService.device.manufacturer,
                name = platformService.device.name,
                product = platformService.device.product
            )

            val os = LogEvent.OperationSystem(
                name = platformService.os.name,
                release = platformService.os.version,
                api = platformService.os.version
            )

            // metricSendInterval is fixed at 3 × 60 × 60 × 1000 = 10,800,000 ms, three hours,
            // rather than read from configuration.
            val configuration =
                LogEvent.Configuration(
                    packageName = platformService.application.id,
                    applicationVersion = platformService.application.version,
                    logLevel = configurationService.logLevel,
                    timeout = configurationService.timeout,
                    isStrictMode = configurationService.isStrictMode,
                    metricSendInterval = 3 * 60 * 60 * 1000L,
                    environment = configurationService.environment,
                    zoopApi = configurationService.zoopApi,
                    zoopNewApi = configurationService.zoopNewApi,
                    zoopTechApi = configurationService.zoopTechApi
                )

            val network = platformService.device.network

            val power = platformService.device.power

            // The buffer is taken only here, inside the coroutine, so entries logged between the
            // send call and this point are included in the batch.
            val logs = dumpLogs()

            val event = LogEvent(
                origin = "sdk_log",
                credentials = credentials,
                version = version,
                device = device,
                os = os,
                configuration = configuration,
                network = network,
                power = power,
                logs = logs
            )

            zecService.postEvent(event = event)
        }
    }

    /**
     * Stores a time one tick in the future rather than the current time, which produces the window
     * described in send.
     */
    private fun computeDispatchTime() {
        lastDispatchingTime = Clock.System.now().toEpochMilliseconds() + dispatchTick
    }

    /**
     * Serializable payload posted through ZECService; version, device and os are nullable in the
     * type, but send always supplies them.
     */
    @Serializable
    data class LogEvent(
        override val origin: String,
        override val credentials: ZECService.Event.Credentials,
        val version: Version?,
        val device: Device?,
        val os: OperationSystem?,
        val configuration: Configuration,
        val network: PlatformService.Network?,
        val power: PlatformService.Power?,
        val logs: List<Log>
    ) : ZECService.Event {

        @Serializable
        data class Log(
            val timestamp: Long,
            val level: LogLevel,
            val category: String,
            val message: String
        )

        @Serializable
        data class Version(
            val api: String,
            val core: String,
            val plugins: Map<String?, String>
        )

        @Serializable
        data class Device(
            val model: String,
            val manufacturer: String,
            val serial: String,
            val type: String,
            val brand: String,
            val name: String,
            val product: String
        )

        @Serializable
        data class OperationSystem(
            val name: String,
            val release: String,
            val api: String
        )

        @Serializable
        data class Configuration(
            val packageName: String,
            val applicationVersion: String,
            val logLevel: LogLevel,
            val timeout: Long,
            val isStrictMode: Boolean,
            val metricSendInterval: Long,
            val environment: Environment,
            val zoopApi: String,
            val zoopNewApi: String,
            val zoopTechApi: String
        )
    }
}
