/*
 * Exposes the LocatorAccessor through which services are looked up.
 */
package com.welvetix.pos.api.service.locator

interface LocatorService {
    fun accessor(): LocatorAccessor
}
