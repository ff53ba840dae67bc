/*
 * Provides reified shortcuts that take the service class from the type argument, so callers write
 * addSingleton(instance) rather than passing a KClass. The instance overload wraps an existing
 * object as a singleton creator.
 */
@file:JvmName("InternalServiceLocatorKt")

package com.welvetix.pos.service.locator

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.service.Service

internal inline fun <reified T : Service> InternalServiceLocator.addSingleton(instance: T) {
  // The creator ignores the accessor and returns the same instance, so the type is keyed by T even
  // if the instance's runtime class is a subtype.
  addSingleton(T::class, object : ServiceCreator<T> {
    override fun create(locator: LocatorAccessor): T = instance
  })
}

internal inline fun <reified T : Service> InternalServiceLocator.addSingleton(creator: ServiceCreator<T>) {
  addSingleton(T::class, creator)
}

internal inline fun <reified T : Service> InternalServiceLocator.addTransient(creator: ServiceCreator<T>) {
  addTransient(T::class, creator)
}

internal inline fun <reified T : Service> InternalServiceLocator.remove() {
  remove(T::class)
}
