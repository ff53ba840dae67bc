/*
 * Keeps a deadline set to now plus the given milliseconds. waitForSignal polls until sign() is
 * called or the deadline passes, and reset() starts a new deadline from now.
 */
package com.welvetix.pos.type

import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.utils.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

/**
 * Handles timeouts when waiting for a signal that may never arrive,
 * preventing indefinite blocking.
 */
internal class CoTimeout(
    private val milliseconds: Long,
) {
    private val signed = AtomicBoolean(false)
    private var targetTime: Long = 0

    var intervalInMilliseconds: Long = 250

    init {
        reset()
    }

    fun sign() {
        signed.compareAndSet(false, true)
    }

    fun remaining(): Long {
        return (targetTime - Clock.System.now().toEpochMilliseconds())
            .coerceAtLeast(0)
    }

    fun expired(): Boolean {
        return remaining() == 0L
    }

    suspend fun waitForSignal() {
        // Fails at once when one poll interval or less remains, e.g. 200 ms left with the 250 ms
        // default.
        if (remaining() <= intervalInMilliseconds) throw ZoopTimeoutException()

        while (true) {
            // Polls at least 50 ms apart, even if the interval is set lower.
            delay(intervalInMilliseconds.coerceAtLeast(50))
            if (signed.get() || expired()) break
        }

        // A signal that arrives at the deadline still throws, because expiry is checked last.
        if (remaining() == 0L) throw ZoopTimeoutException()
    }

    fun reset() {
        targetTime = Clock.System.now().toEpochMilliseconds() + milliseconds
    }
}
