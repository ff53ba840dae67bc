/*
 * Evaluates to true when the platform service reports a forbidden app installed; the flag is
 * returned without negation.
 */
package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CapabilityEvaluator

class HookCapabilityEvaluator(private val platformService: PlatformService): CapabilityEvaluator {

    override fun evaluate(): Boolean {
        return platformService.forbiddenAppInstalled
    }

}
