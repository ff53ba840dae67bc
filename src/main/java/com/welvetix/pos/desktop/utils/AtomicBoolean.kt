/*
 * Wraps java.util.concurrent.atomic.AtomicBoolean so shared code can use one flag across threads;
 * every method delegates straight to the wrapped instance, so each read, write and swap is atomic
 * on its own.
 */
package com.welvetix.pos.desktop.utils

/*
 * Model class for Atomic Boolean.
 * */
class AtomicBoolean(value: Boolean) {
    // An AtomicBoolean is a boolean value that performs operations atomically.
    private val variable = java.util.concurrent.atomic.AtomicBoolean(value)

    /**
     * Retrieves the current atomic boolean value.
     * Returns: The current boolean value.
     * */
    fun get(): Boolean {
        return variable.get()
    }

    /**
     * Sets the atomic boolean value to the provided value.
     * Parameters: value - the new boolean value to be set.
     * */
    fun set(value: Boolean) {
        variable.set(value)
    }

    // Atomically sets the value to the given updated value if the current value == the expected value.
    // Returns: true if successful, else false.
    fun compareAndSet(expect: Boolean, update: Boolean): Boolean {
        // Only one of several callers racing to flip the same expected value gets true, which
        // makes this usable as a one-time guard.
        return variable.compareAndSet(expect, update)
    }

    // Atomically sets the value to the given updated value and returns the previous value.
    // Returns: the previous boolean value.
    fun getAndSet(newValue: Boolean): Boolean {
        return variable.getAndSet(newValue)
    }
}
