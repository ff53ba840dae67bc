/*
 * Exposes the locator to service creators through the LocatorAccessor API, mapping has, get and
 * optional onto the locator's registration check and lookup.
 */
package com.welvetix.pos.service.locator

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.service.Service
import kotlin.reflect.KClass

internal class InternalServiceLocatorAccessor(private val locator: InternalServiceLocator) : LocatorAccessor() {

  override fun has(klass: KClass<*>) = locator.isServiceRegistered(klass)

  /**
   * For an unregistered class the locator throws IllegalArgumentException before the non-null
   * assertion is reached.
   */
  override fun get(klass: KClass<*>): Service = locator.createOrGetService(klass)!!

  /**
   * Returns null instead of throwing when the class has no creator.
   */
  override fun optional(klass: KClass<*>): Service? = if (has(klass)) get(klass) else null
}
