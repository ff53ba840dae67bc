/*
 * Wraps the LocatorService that a Plugin uses to resolve its service accessors.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.api.service.locator.LocatorService

data class Parameters(val locator: LocatorService)
