/*
 * Holds fallback settings: production environment, logging off, error-log and metric sending
 * disabled, plus timing and limit values.
 */
package com.welvetix.pos

import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel

object Defaults {
    val environment = Environment.Production
    val logLevel = LogLevel.None
    const val timeout = 30_000L
    const val displayMessageDelay = 2_000L
    const val jitter = 30_000L
    const val strictMode = true
    const val metricsSendInterval = 10_800_000L
    const val networkMetricsInterval = 600_000L
    /**
     * Largest Long, so no Long amount can exceed this limit.
     */
    const val maxTransactionValue = Long.MAX_VALUE
    const val passwordPromptThreshold: Long = 20_000L

    const val sendErrorLogs = false
    const val sendMetrics = false
}
