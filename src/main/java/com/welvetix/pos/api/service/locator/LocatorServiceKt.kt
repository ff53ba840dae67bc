/*
 * Reified shortcuts that pass T::class to the accessor. get casts hard, while optional casts
 * safely and yields null on a mismatch.
 */
@file:JvmName("LocatorServiceKt")

package com.welvetix.pos.api.service.locator

import com.welvetix.pos.service.Service

inline fun <reified T> LocatorAccessor.has(): Boolean
        where T: Service {
    return has(T::class)
}

inline fun <reified T> LocatorAccessor.get(): T
        where T: Service {
    return get(T::class) as T
}

inline fun <reified T> LocatorAccessor.optional(): T?
        where T: Service {
    return optional(T::class) as? T
}
