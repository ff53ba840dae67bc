/*
 * Subclasses implement the severity-specific calls and funnel them into baseLog. baseLog runs
 * every registered filter and interceptor on each entry, whatever its level. It then forwards the
 * entry to the optional Logger only when it passes the level threshold. Filters and interceptors
 * run in the order they were added.
 */
package com.welvetix.pos.service.log

import com.welvetix.pos.service.Service
import com.welvetix.pos.type.LogLevel

abstract class LogService(private val logger: Logger?) : Service {
    private val filters = mutableListOf<Filter>()
    private val interceptors = mutableListOf<Interceptor>()

    /**
     * baseLog compares this threshold against entry levels by enum ordinal. InternalLogService
     * overwrites it from configuration before each entry.
     */
    var level: LogLevel = LogLevel.None

    fun addFilter(filter: Filter) = this.filters.add(filter)
    fun removeFilter(filter: Filter) = this.filters.remove(filter)

    fun addInterceptor(interceptor: Interceptor) = this.interceptors.add(interceptor)
    fun removeInterceptor(interceptor: Interceptor) = this.interceptors.remove(interceptor)

    interface Logger {
        fun log(level: LogLevel, category: String, message: String)
    }

    interface Filter {
        fun apply(message: String)
    }

    interface Interceptor {
        fun onLog(level: LogLevel,category: String, message: String)
    }

    abstract fun log(category: String, message: String)
    abstract fun info(category: String, message: String)
    abstract fun warn(category: String, message: String)
    abstract fun error(category: String, message: String)
    abstract fun critical(category: String, message: String)
    abstract fun trace(category: String, message: String)
    abstract fun metric(category: String, spentTimeInMilli: Long, action: String)

    protected fun baseLog(level: LogLevel, category: String, message: String) {
        filters.forEach { it.apply(message) }
        interceptors.forEach { it.onLog(level, category, message) }
        // Only entries at or below the configured level reach the logger
        if (level.ordinal <= this.level.ordinal) {
            // With a null logger nothing is printed, but the filters and interceptors have still
            // run.
            logger?.log(level, category, message)
        }
    }
}
