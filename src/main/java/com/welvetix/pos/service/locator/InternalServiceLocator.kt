/*
 * Registers service creators by class and resolves them on request, either caching the first
 * created instance (singleton) or building a new one on each lookup (transient). Registration
 * rejects duplicates per class. Creators receive an accessor bound to this locator, so they can
 * resolve their own dependencies through it.
 */
package com.welvetix.pos.service.locator

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.api.service.locator.LocatorService
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.Service
import kotlin.reflect.KClass

internal class InternalServiceLocator : LocatorService {

  private val CATEGORY = "InternalServiceLocator"

  /**
   * One creator per class; throwsIfAlreadyRegistered enforces uniqueness.
   */
  private val creators = mutableMapOf<KClass<*>, Instantiator>()
  /**
   * Holds created singleton instances only; transient results are never stored.
   */
  private val serviceInstances = mutableMapOf<KClass<*>, Service>()


  /**
   * Register target type to be used as singleton
   */
  fun <T : Service> addSingleton(klass: KClass<*>, creator: ServiceCreator<T>) {
    val context = Instantiator(true, creator)
    registerService(klass, context)
  }

  /**
   * Register target type to be build on each usage
   */
  fun <T : Service> addTransient(klass: KClass<*>, creator: ServiceCreator<T>) {
    val context = Instantiator(false, creator)
    registerService(klass, context)
  }

  /**
   * Save service instantiator
   */
  private fun registerService(klass: KClass<*>, context: Instantiator) {
    throwsIfAlreadyRegistered(klass)
    creators[klass] = context
  }

  /**
   * Throws if a creator is already registered for the given type
   */
  private fun throwsIfAlreadyRegistered(klass: KClass<*>) {
    if (creators.containsKey(klass))
      throw ZoopException("service for $klass already registered")
  }


  fun remove(klass: Any) {
    // Removes the creator and any cached instance, so later lookups of the class throw in
    // createOrGetService until it is registered again.
    creators.remove(klass)
    serviceInstances.remove(klass)
  }

  fun isServiceRegistered(klass: Any): Boolean = creators.containsKey(klass)

  /**
   * Locates the service or creates them
   *
   * Creates if not created yet, otherwise locates it
   */
  internal fun createOrGetService(klass: KClass<*>): Service? {
    // An unregistered class fails here, before any creator runs.
    val context = creators[klass] ?: throw IllegalArgumentException("non registered \"$klass\" as service")
    // True only on the first lookup of a singleton, which is when the creator is invoked.
    val shouldHoldInstance = context.isSingleton && !serviceInstances.containsKey(klass)

    val service = if (context.isSingleton) {
      if (shouldHoldInstance)
        serviceInstances[klass] = context.creator.create(accessor())

      serviceInstances[klass]

    } else context.creator.create(accessor())

    return service
  }

  override fun accessor(): LocatorAccessor = InternalServiceLocatorAccessor(this)

  /**
   * Clear collected services
   */
  internal fun clear() {
    creators.clear()
    serviceInstances.clear()
  }

  /**
   * Pairs a creator with whether its result is cached after the first lookup.
   */
  data class Instantiator(val isSingleton: Boolean, val creator: ServiceCreator<*>)
}
