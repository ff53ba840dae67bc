/*
 * Each severity call is tagged with its LogLevel and passed to one private helper. The helper
 * copies the configured threshold into the inherited level and then calls the base class. The base
 * class handles filtering, interception and output. Because the threshold is read on every call, a
 * configuration change takes effect from the next entry onward.
 */
package com.welvetix.pos.service.log

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.type.LogLevel

internal class InternalLogService(
    logger: Logger?,
    private val configuration: ConfigurationService
) : LogService(logger) {
    override fun log(category: String, message: String) = output(LogLevel.Log, category, message)
    override fun info(category: String, message: String) =
        output(LogLevel.Information, category, message)
    override fun warn(category: String, message: String) = output(LogLevel.Warning, category, message)
    override fun error(category: String, message: String) = output(LogLevel.Error, category, message)
    override fun critical(category: String, message: String) =
        output(LogLevel.Critical, category, message)
    override fun trace(category: String, message: String) = output(LogLevel.Trace, category, message)
    /**
     * The duration is written into the message text. For example, action "sync" with 250 gives
     * "sync took 250ms to complete" at Metric level.
     */
    override fun metric(category: String, spentTimeInMilli: Long, action: String) =
        output(LogLevel.Metric, category, "$action took ${spentTimeInMilli}ms to complete")

    // Refreshes the threshold from the current configuration before every entry
    private fun output(logLevel: LogLevel, category: String, message: String){
        level = configuration.logLevel
        baseLog(logLevel, category, message)
    }
}
