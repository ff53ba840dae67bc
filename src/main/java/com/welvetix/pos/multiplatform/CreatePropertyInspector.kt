/*
 * The JVM implementation wraps a KProperty in an inspector that reads nullability and the
 * classifier from the property's return type through Kotlin reflection.
 */
package com.welvetix.pos.multiplatform

import kotlin.reflect.KClassifier
import kotlin.reflect.KProperty

/**
 * Creates a [KPropertyInspector] instance for the current [KProperty].
 *
 * @return A [KPropertyInspector] to inspect property attributes.
 */
fun <T> KProperty<out T>.createPropertyInspector(): KPropertyInspector<T> = JVMPropertyInspector(this)

/**
 * Implementation of [KPropertyInspector] for the JVM platform.
 */
@Suppress("UNCHECKED_CAST")
private class JVMPropertyInspector<T>(property: KProperty<T?>) : KPropertyInspector<T> {

    // The unchecked cast changes only the type parameter. Generics are erased, so no runtime check
    // happens.
    override val property: KProperty<T> = property as KProperty<T>

    // The getter queries returnType again on every access, so nothing is cached.
    override val isNullable: Boolean get() = property.returnType.isMarkedNullable

    override val classifier: KClassifier? get() = property.returnType.classifier
}
