/*
 * Wraps a java.util.concurrent AtomicBoolean and forwards every call to it, so threads can share
 * one flag without locks.
 */
package com.welvetix.pos.utils

/**
 * Mutable boolean wrapper for atomic operations.
 */
class AtomicBoolean(value: Boolean = false) {
    private val variable: java.util.concurrent.atomic.AtomicBoolean = java.util.concurrent.atomic.AtomicBoolean(value)

    fun get(): Boolean {
        return variable.get()
    }

    fun set(value: Boolean) {
        variable.set(value)
    }

    /**
     * Returns false and leaves the flag unchanged when its value did not equal expect.
     */
    fun compareAndSet(expect: Boolean, update: Boolean): Boolean {
        return variable.compareAndSet(expect, update)
    }

    fun getAndSet(newValue: Boolean): Boolean {
        return variable.getAndSet(newValue)
    }
}
