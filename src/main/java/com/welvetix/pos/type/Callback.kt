/*
 * Typed lifecycle callback: each event first goes to the parent set by next, and then the matching
 * hook runs through the chosen runner, with any exception sent to onException. After onComplete
 * sets dirty, start, success, fail and complete skip their hooks, while notify still delivers.
 * next links callbacks, so after a.next(b).next(c), events on c reach b and then a before c's own
 * hook runs.
 */
package com.welvetix.pos.type

import com.welvetix.pos.utils.AtomicBoolean

abstract class Callback<T> : CallbackCallable {

    private var runner: CallbackRunner = CallbackRunners.default()
    private var parent: CallbackCallable? = null
    private var dirty = AtomicBoolean()

    override fun start() {
        parent?.start()
        safeRun {
            onStart()
        }
    }

    override fun success(response: Any) {
        parent?.success(response)
        try {
            @Suppress("UNCHECKED_CAST")
            val typedResponse = response as T
            safeRun {
                onSuccess(typedResponse)
            }
        } catch (e: ClassCastException) {
            // Responses of an unexpected type are ignored.
        }
    }

    override fun notify(response: Any) {
        parent?.notify(response)
        try {
            @Suppress("UNCHECKED_CAST")
            val typedResponse = response as T
            unsafeRun {
                onSuccess(typedResponse)
            }
        } catch (e: ClassCastException) {
            // Responses of an unexpected type are ignored.
        }
    }

    override fun fail(error: Throwable) {
        parent?.fail(error)
        safeRun {
            onFail(error)
        }
    }

    override fun complete() {
        parent?.complete()
        safeRun {
            onComplete()
        }
    }

    /**
     * Only Callback instances get a parent; other callables are returned unlinked, and returning
     * the argument lets chains continue.
     */
    override fun next(callable: CallbackCallable): CallbackCallable {
        (callable as? Callback<*>)?.apply {
            this.parent = this@Callback
        }
        return callable
    }

    override val isDirty get() = dirty.get()

    fun runOn(runner: CallbackRunner): Callback<T> = apply {
        this.runner = runner
    }

    protected open fun onStart() {}
    protected abstract fun onSuccess(response: T)
    protected abstract fun onFail(error: Throwable)
    /**
     * Overrides must call super, or dirty stays false and later events keep firing.
     */
    protected open fun onComplete() {
        dirty.set(true)
    }
    protected open fun onException(e: Throwable) {
        e.printStackTrace()
    }

    private fun safeRun(statement: () -> Unit) {
        // The dirty check runs before the work reaches the runner, so a hook that was already
        // handed over still runs.
        if (dirty.get()) {
            return
        }
        runner.run {
            try {
                statement()
            } catch (e: Throwable) {
                onException(e)
            }
        }
    }

    private fun unsafeRun(statement: () -> Unit) {
        runner.run {
            try {
                statement()
            } catch (e: Throwable) {
                onException(e)
            }
        }
    }
}
