/*
 * Small checks a controller can run before acting: whether a timeout has run out and whether a
 * callback may still be called.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Timeout

object ControllerUtilities {

    const val LOG_CATEGORY = "ControllerUtilities"

    fun isTimeoutExpired(timeout: Timeout): Boolean {
        // Only a remaining value of exactly zero counts as expired.
        return timeout.remaining() == 0L
    }

    fun checkCallback(callback: CallbackCallable): String? {
        // The caller gets an error message for a dirty callback and null when the call may go
        // ahead.
        if (callback.isDirty) {
            return "trying call a dirty callback"
        }
        return null
    }
}
