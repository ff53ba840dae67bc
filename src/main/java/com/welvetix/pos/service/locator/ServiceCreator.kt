/*
 * Single-method interface the locator calls to build a service, giving it an accessor for
 * dependencies.
 */
package com.welvetix.pos.service.locator

import com.welvetix.pos.api.service.locator.LocatorAccessor
import com.welvetix.pos.service.Service

internal fun interface ServiceCreator<T : Service> {
  fun create(locator: LocatorAccessor): T
}
