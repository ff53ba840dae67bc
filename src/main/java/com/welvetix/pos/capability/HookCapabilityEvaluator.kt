/*
 * Evaluates to true only when the platform service reports no forbidden app installed.
 */
package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CapabilityEvaluator

class HookCapabilityEvaluator(private val platformService: PlatformService): CapabilityEvaluator {

    override fun evaluate(): Boolean {
        return !platformService.forbiddenAppInstalled
    }

}
