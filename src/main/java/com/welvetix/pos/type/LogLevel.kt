/*
 * Lists nine log levels in a fixed declaration order, with None first.
 */
package com.welvetix.pos.type

enum class LogLevel {
    None,
    Information,
    Warning,
    Error,
    Critical,
    Log,
    Debug,
    Trace,
    Metric;
}
