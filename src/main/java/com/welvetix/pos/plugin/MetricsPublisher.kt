/*
 * Collects network readings on a background loop and posts them in batches as one metrics event
 * through ZECService. run starts a coroutine on the IO dispatcher that wakes each minute and,
 * every ten minutes, appends a reading to a mutex-guarded pending list. After each append a due
 * time three hours ahead is checked. Once it has passed and readings are waiting, send wraps
 * session, device, OS, configuration and power details around the drained list, posts it, and
 * moves the due time forward.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.Zoop
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.ZoopApi
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlin.time.Duration.Companion.minutes

internal class MetricsPublisher(
    private val configurationService: ConfigurationService,
    private val zecService: ZECService,
    private val platformService: PlatformService
) {

    /**
     * Oldest first; filled by addMetric and emptied only by drainAndGetPendingMetrics, both under
     * mutex.
     */
    private var pendingMetrics = mutableListOf<MetricEvent.Data>()
    private val mutex = Mutex()
    /**
     * Set three hours after construction, so no batch goes out before then, even though a reading
     * is taken on the loop's first turn.
     */
    private var dueTime: Long = newDueTime()
    /**
     * Swallows any exception escaping the loop; the coroutine still ends, and collection stops. A
     * failing task does not get here: it is skipped until its next turn.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }
    private var started = false

    fun run() {
        if (started) return
        started = true
        GlobalScope.launch(Dispatchers.IO + coroutineExceptionHandler) {
            val tasks = listOf(
                // Network metrics every 10 minutes
                Task(600_000L, { addNetworkMetrics() })
            )

            while (true) {
                // all is true for an empty plugin list, so with no plugins, only foundation
                // plugins, or metrics switched off, nothing is collected and the loop just
                // rechecks each minute.
                if (Zoop.getPlugins().all { it is ZoopFoundationPlugin } || !configurationService.sendMetrics) {
                    delay(1.minutes)
                    continue
                }
                val currentTime = Clock.System.now().toEpochMilliseconds()
                // A task fires once its interval has passed since lastRunTime; that starts at 0,
                // so the first check fires, and with one-minute sleeps a 600_000 ms task fires
                // about every tenth turn.
                tasks.forEach { task ->
                    if (currentTime - task.lastRunTime >= task.interval) {
                        runCatching { task.function() }
                        // The check time is stored, not the finish time, so a slow task does not
                        // push later runs back.
                        task.lastRunTime = currentTime
                    }
                }
                delay(1.minutes)
            }
        }
    }

    private data class Task(
        val interval: Long,
        val function: suspend () -> Unit,
        var lastRunTime: Long = 0
    )

    @Serializable
    data class MetricEvent(
        override val origin: String,
        override val credentials: ZECService.Event.Credentials,
        val version: LogPublisher.LogEvent.Version?,
        val device: LogPublisher.LogEvent.Device?,
        val os: LogPublisher.LogEvent.OperationSystem?,
        val configuration: LogPublisher.LogEvent.Configuration,
        val power: PlatformService.Power?,
        val data: List<Data>
    ) : ZECService.Event {

        @Serializable
        data class Data(
            val networkType: String,
            val networkOperator: String,
            val apn: String?,
            val metrics: List<Metric>
        )

        @Serializable
        data class Metric(
            val name: String,
            val value: Int
        )
    }

    /**
     * Reads the network state at call time and records a single signalStrength metric from
     * networkSignalLevel.
     */
    suspend fun addNetworkMetrics() {
        addMetric(
            MetricEvent.Data(
                networkType = platformService.device.network.networkType,
                networkOperator = platformService.device.network.networkOperator,
                apn = platformService.device.network.apn,
                metrics = listOf(
                    MetricEvent.Metric("signalStrength", platformService.device.network.networkSignalLevel)
                )
            )
        )
    }

    /**
     * Adds a `MetricEvent.Data` object to the list of pending metrics.
     *
     * @param metric The MetricEvent.Data object to be added.
     */
    private suspend fun addMetric(metric: MetricEvent.Data) {
        mutex.withLock {
            pendingMetrics.add(metric)
        }
        // Run after every append, so a batch leaves when the first reading after the due time
        // arrives, not at the due time itself.
        checkpoint()
    }

    private suspend fun checkpoint() {
        // With readings every ten minutes, roughly eighteen or nineteen entries build up before
        // the first send.
        if (inOverDue() && pendingMetrics.isNotEmpty()) {
            send()
            // Reset only after send returns, so the next batch is due three hours after this send.
            setNewDueTime()
        }
    }

    private suspend fun send() {
        val credentials = ZECService.Event.Credentials(
            configurationService.session.marketplace,
            configurationService.session.seller,
            configurationService.session.terminal
        )
        val version = LogPublisher.LogEvent.Version(
            api = ZoopApi.version.name,
            core = Zoop.getVersion().name,
            plugins = Zoop.getPlugins().associate { it::class.simpleName to it.getVersion().name }
        )
        val device = LogPublisher.LogEvent.Device(
            platformService.device.model,
            platformService.device.manufacturer,
            configurationService.session.terminal,
            platformService.device.type,
            platformService.device.manufacturer,
            platformService.device.name,
            platformService.device.product
        )
        val os = LogPublisher.LogEvent.OperationSystem(
            name = platformService.os.name,
            release = platformService.os.version,
            api = platformService.os.version
        )
        // metricSendInterval matches the three-hour flush period used in newDueTime.
        val configurationParameters = LogPublisher.LogEvent.Configuration(
            packageName = platformService.application.id,
            applicationVersion = platformService.application.version,
            logLevel = configurationService.logLevel,
            timeout = configurationService.timeout,
            isStrictMode = configurationService.isStrictMode,
            metricSendInterval = 10_800_000L,
            environment = configurationService.environment,
            zoopApi = configurationService.zoopApi,
            zoopNewApi = configurationService.zoopNewApi,
            zoopTechApi = configurationService.zoopTechApi
        )
        val power = platformService.device.power
        // The list is drained while the event is built, so readings added later wait for the next
        // batch.
        val event = MetricEvent(
            origin = "sdk_metric",
            credentials = credentials,
            version = version,
            device = device,
            os = os,
            configuration = configurationParameters,
            power = power,
            data = drainAndGetPendingMetrics()
        )
        zecService.postEvent(event)
    }

    // Metrics are flushed every 3 hours
    private fun newDueTime(): Long {
        return Clock.System.now().toEpochMilliseconds() + 10_800_000L
    }

    private fun inOverDue(): Boolean {
        // Strictly negative: at the exact due millisecond the batch is not yet overdue.
        return (dueTime - Clock.System.now().toEpochMilliseconds()) < 0
    }

    private fun setNewDueTime() {
        dueTime = newDueTime()
    }

    private fun drainAndGetPendingMetrics(): List<MetricEvent.Data> {
        val metrics = mutableListOf<MetricEvent.Data>()
        // runBlocking lets this non-suspending function take the mutex, so the drain cannot
        // interleave with an append.
        runBlocking {
            mutex.withLock {
                while (pendingMetrics.isNotEmpty()) {
                    // Removing from index 0 keeps insertion order in the result and leaves
                    // pendingMetrics empty.
                    metrics.add(pendingMetrics.removeAt(0))
                }
            }
        }
        return metrics
    }
}
