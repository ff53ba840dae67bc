/*
 * Lets one thread block until another signals it or a fixed deadline passes. The deadline is an
 * epoch-millisecond target set at construction and again by reset. sign adds a semaphore permit,
 * and waitForSignal consumes one within the time that remains, throwing ZoopTimeoutException
 * otherwise.
 */
package com.welvetix.pos.type

import com.welvetix.pos.exception.ZoopTimeoutException

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.datetime.Clock

class Timeout(private val milliseconds: Long) {

    internal val sync = Semaphore(permits = 0)

    private var targetTime = 0L

    init {
        reset()
    }

    fun sign() {

        sync.release()
    }

    fun remaining(): Long {

        val diff = targetTime - Clock.System.now().toEpochMilliseconds()

        // Clamped so that a passed deadline reads as 0: a target of 6000 checked at 7000 gives 0,
        // not -1000.
        return if (diff < 0) 0 else diff


    }

    fun expired(): Boolean {

        return remaining() == 0L
    }

    @Throws(ZoopTimeoutException::class)
    fun waitForSignal() {
        if (remaining() == 0L)
            throw ZoopTimeoutException()

        var timedOut = false
        // Any failure during the wait, not only running out of time, is reported as
        // ZoopTimeoutException.
        runBlocking {

            try {
                withTimeoutOrNull(timeMillis = remaining()) { withPermits(sync, 1) } ?: run {
                    timedOut = true
                    // it's a timeout behaviour, do whatever is needed to signal.
                }
            } catch (x: Throwable) {
                timedOut = true
            }


        }

        if (timedOut)
            throw ZoopTimeoutException()
    }

    suspend fun withPermits(sem: Semaphore, permits: Int): List<Unit> {
        return MutableList(permits) {
            sem.acquire()
        }
    }

    fun reset() {
        targetTime = Clock.System.now().toEpochMilliseconds() + milliseconds
    }
}
