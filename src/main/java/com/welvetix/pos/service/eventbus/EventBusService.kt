/*
 * Declares the contract for an event bus: callers fire arbitrary objects as events, and functions
 * that take one parameter are subscribed to or unsubscribed from receiving them.
 */
package com.welvetix.pos.service.eventbus

import com.welvetix.pos.service.Service
import kotlin.reflect.KFunction

/**
 * Subscribers are passed as function references returning Unit, so one reference identifies a
 * handler both for subscribe and unsubscribe.
 */
interface EventBusService : Service {

  /**
   * Fires an event with the given instance as payload
   *
   * @param event target event
   */
  fun fire(event: Any)

  /**
   * Subscribes to be notified whenever an event is fired
   *
   * @param subject method signature for the event subscriber's
   */
  fun subscribe(subject: KFunction<Unit>)

  /**
   * Un subscribe from the given event subscriber's
   *
   * @param subject method signature for the event subscriber's
   */
  fun unsubscribe(subject: KFunction<Unit>)
}
