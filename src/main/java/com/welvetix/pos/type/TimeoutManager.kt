/*
 * Tracks one overall deadline and hands out timeouts sized to what is left of it, so a child
 * created with 4000 ms remaining waits at most 4000 ms.
 */
package com.welvetix.pos.type

import kotlinx.datetime.Clock

class TimeoutManager(private val milliseconds: Long) {

    private var targetTime = 0L

    init {
        reset()
    }

    fun createTimeout(): Timeout = Timeout(remaining())
    internal fun createCoTimeout(): CoTimeout = CoTimeout(remaining())

    fun remaining(): Long {
        val diff = targetTime - Clock.System.now().toEpochMilliseconds()

        return if (diff < 0) 0 else diff
    }

    fun reset() {
        targetTime = Clock.System.now().toEpochMilliseconds() + milliseconds
    }
}
