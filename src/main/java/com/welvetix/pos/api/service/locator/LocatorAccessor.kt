/*
 * Resolves Service instances by KClass and lets callers declare properties with `by
 * accessor.by()`, choosing the lookup from the property's declared nullability. by() returns a
 * ByDelegator. Its provideDelegate inspects the property once, when the delegate is created, and
 * returns either a strict or a has-checked lookup. Each getValue then resolves again through the
 * abstract has/get on every read.
 */
package com.welvetix.pos.api.service.locator

import com.welvetix.pos.multiplatform.createPropertyInspector
import com.welvetix.pos.service.Service
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class LocatorAccessor {
    abstract fun has(klass: KClass<*>): Boolean
    abstract fun get(klass: KClass<*>): Service
    abstract fun optional(klass: KClass<*>): Service?

    fun <R, T> by(): ByDelegator<R, T> where T: Service, T: Any? {
        return ByDelegator()
    }

    inner class ByDelegator<R, T> where T: Service, T: Any? {
        /**
         * A nullable property gets a lookup that returns null when the class is not registered; a
         * non-null property goes straight to get.
         */
        operator fun provideDelegate(thisRef: R, property: KProperty<*>): ReadOnlyProperty<R, T> {

            if (property.createPropertyInspector().isNullable) {
                return NullableProperty<R, T>() as ReadOnlyProperty<R, T>
            }

            return NotNullableProperty()
        }
    }

    private inner class NotNullableProperty<R, T>: ReadOnlyProperty<R, T> where T: Service, T: Any? {

        override fun getValue(thisRef: R, property: KProperty<*>): T {
            // The property's classifier, not T, picks the class to look up, because T is not
            // reified here.
            val klass = property.createPropertyInspector().classifier as KClass<*>
            return this@LocatorAccessor.get(klass) as T
        }
    }

    private inner class NullableProperty<R, T>: ReadOnlyProperty<R, T?> where T: Service? {

        override fun getValue(thisRef: R, property: KProperty<*>): T? {
            val klass = property.createPropertyInspector().classifier as KClass<*>

            return if (!this@LocatorAccessor.has(klass)) {
                null
            } else {
                // The safe cast means a registered service of the wrong type also reads as null.
                this@LocatorAccessor.get(klass) as? T?
            }
        }
    }
}
