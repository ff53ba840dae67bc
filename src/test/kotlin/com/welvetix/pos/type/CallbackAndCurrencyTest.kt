/*
 * Checks that notify on a callback chained with next reaches the parent even after the parent
 * completes, and that two Currency entries carry their numeric codes.
 */
package com.welvetix.pos.type

import kotlin.test.Test
import kotlin.test.assertEquals

class CallbackAndCurrencyTest {

    private class Recording : Callback<String>() {
        val successes = mutableListOf<String>()
        override fun onSuccess(response: String) { successes += response }
        override fun onFail(error: Throwable) {}
    }

    @Test
    fun `a notification on a chained callback reaches its completed parent`() {
        val parent = Recording()
        // The cast expects next to return the callback it was given.
        val child = parent.next(Recording()) as Recording
        parent.complete()
        child.notify("progress")
        // Parent and child each receive the single notification once.
        assertEquals(listOf("progress"), parent.successes)
        assertEquals(listOf("progress"), child.successes)
    }

    @Test
    fun `currencies carry their numeric codes`() {
        assertEquals(116, Currency.KHR.code.toInt())
        assertEquals(780, Currency.TTD.code.toInt())
    }
}
