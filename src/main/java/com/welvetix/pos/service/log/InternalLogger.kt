/*
 * Prints each entry to standard output, prefixed with a coarse tag and the category.
 */
package com.welvetix.pos.service.log

import com.welvetix.pos.type.LogLevel

class InternalLogger: LogService.Logger {
    /**
     * Log, Trace and Debug share the DEBUG tag, Critical shares ERROR with Error, and Metric
     * shares INFO with Information. Any other level prints nothing.
     */
    override fun log(level: LogLevel, category: String, message: String) = when(level) {
        LogLevel.Log -> println("[DEBUG][$category] $message")
        LogLevel.Trace -> println("[DEBUG][$category] $message")
        LogLevel.Critical -> println("[ERROR][$category] $message")
        LogLevel.Debug -> println("[DEBUG][$category] $message")
        LogLevel.Error -> println("[ERROR][$category] $message")
        LogLevel.Warning -> println("[WARNING][$category] $message")
        LogLevel.Information -> println("[INFO][$category] $message")
        LogLevel.Metric -> println("[INFO][$category] $message")
        else -> {}
    }
}
