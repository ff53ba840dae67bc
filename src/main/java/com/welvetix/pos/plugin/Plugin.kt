/*
 * Base class for plugins: subclasses reach services through the locator held in Parameters, report
 * a target API and version, and implement terminate and database reset. The initialized flag is
 * written only through setIsInitialized, and getCapability builds a Capability from what
 * configureCapability registers.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.service.Service
import com.welvetix.pos.type.Capability
import com.welvetix.pos.type.CapabilityEvaluatorContainer
import com.welvetix.pos.type.Version
import com.welvetix.pos.utils.AtomicBoolean

abstract class Plugin(private val parameters: Parameters) {

    private val initialized: AtomicBoolean = AtomicBoolean(false)

    protected fun <R, T : Service> locator(): LocatorAccessor.ByDelegator<R, T> =
        parameters.locator.accessor().ByDelegator<R, T>()

    protected fun locatorAccessor(): LocatorAccessor = parameters.locator.accessor()

    abstract fun getTargetApi(): TargetApi

    data class TargetApi(
        val major: String,
        val minor: String,
        val patch: String
    ) {
        /**
         * Joins the parts with dots, so major 1, minor 2 and patch 0 give 1.2.0.
         */
        override fun toString(): String = "$major.$minor.$patch"
    }

    private val pluginName: String
        get() = this::class.simpleName ?: this::class.toString()

    open fun initialize(): Unit = Unit

    abstract fun terminate(): Unit

    abstract fun resetDatabaseIfNecessary(): Unit

    /**
     * compareAndSet(!value, value) changes the flag only when it holds the opposite value, so
     * repeating the same value leaves it unchanged.
     */
    protected fun setIsInitialized(value: Boolean) {
        initialized.compareAndSet(!value, value)
    }

    val isInitialized: Boolean get() = initialized.get()

    abstract fun getVersion(): Version

    /**
     * A fresh container is made on each call, so every call re-runs configureCapability.
     */
    fun getCapability(): Capability {
        val container = CapabilityEvaluatorContainer()
        configureCapability(container)
        return Capability(container)
    }

    protected open fun configureCapability(container: CapabilityEvaluatorContainer): Unit = Unit
}
