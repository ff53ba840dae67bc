/*
 * Bundles the service locator with the request passed along one chain run.
 */
package com.welvetix.pos.service.chain

import com.welvetix.pos.api.service.locator.LocatorService
import com.welvetix.pos.type.Request

data class MiddlewareContext(
    val locator: LocatorService,
    val request: Request,
)
