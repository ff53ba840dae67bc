/*
 * Executes a callback's work; implementations decide the thread and the timing.
 */
package com.welvetix.pos.type

fun interface CallbackRunner {
    fun run(work: () -> Unit)
}
