/*
 * Evaluates to true only when the platform service reports developer mode is off.
 */
package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CapabilityEvaluator

class DeveloperModeCapabilityEvaluator(private val platformService: PlatformService): CapabilityEvaluator {

    override fun evaluate(): Boolean {
        return !platformService.isDeveloperMode()
    }

}
