/*
 * Declares the lifecycle events a callback receives, how callables chain, and a dirty flag.
 */
package com.welvetix.pos.type

interface CallbackCallable {
    fun start()

    fun success(response: Any)
    fun notify(response: Any)
    fun fail(error: Throwable)
    fun complete()

    fun next(callable: CallbackCallable): CallbackCallable

    val isDirty: Boolean
}
