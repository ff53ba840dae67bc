/*
 * Waits on a command timer and aborts the protocol's active command only when waiting ends in a
 * timeout exception; a normal signal returns quietly.
 */
package com.welvetix.pos.desktop.terminal

import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.type.CoTimeout

/**
 * Aborts active command if it times out.
 */
internal suspend fun awaitCommandTimeout(
    commandTimer: CoTimeout,
    protocol: Protocol
) {
    try {
        commandTimer.waitForSignal()
    } catch (e: ZoopTimeoutException) {
        // The command timed out: abort it on the pinpad
        protocol.abort()
    }
}
