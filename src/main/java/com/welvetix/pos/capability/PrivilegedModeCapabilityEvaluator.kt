/*
 * Evaluates to true only when the platform service reports it is not logged in as root.
 */
package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CapabilityEvaluator

class PrivilegedModeCapabilityEvaluator(private val platformService: PlatformService): CapabilityEvaluator {

    override fun evaluate(): Boolean {
        return !platformService.isLoggedAsRoot()
    }

}
