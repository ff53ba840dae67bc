package com.welvetix.pos.multiplatform

import kotlin.reflect.KClassifier
import kotlin.reflect.KProperty

/**
 * Multiplatform-compatible alternative for [KProperty] to handle differences between platforms.
 */
interface KPropertyInspector<T> {

    /**
     * The [KProperty] instance for the current [KPropertyInspector].
     */
    val property: KProperty<T>

    /**
     * Checks if the current [property] is nullable.
     */
    val isNullable: Boolean

    /**
     * Classifier information of the current [property].
     */
    val classifier: KClassifier?
}
