/*
 * Builds CallbackRunner instances; the default runner and any() both invoke the callback inline.
 */
package com.welvetix.pos.type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.jvm.JvmStatic

interface CallbackRunners {
    companion object {
        @JvmStatic
        fun default(): CallbackRunner = any()

        @JvmStatic
        fun any(): CallbackRunner = CallbackRunner { it() }

        @JvmStatic
        fun async(): CallbackRunner = CallbackRunner {
            // A new scope on Dispatchers.Default runs the callback, and the Deferred is dropped, so
            // nothing awaits it.
            CoroutineScope(Dispatchers.Default).async { it() }.start()
        }
    }
}
