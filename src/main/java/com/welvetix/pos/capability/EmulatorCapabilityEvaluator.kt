/*
 * Evaluates to true only when the platform service reports the device is not an emulator.
 */
package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CapabilityEvaluator

class EmulatorCapabilityEvaluator(private val platformService: PlatformService): CapabilityEvaluator {

    override fun evaluate(): Boolean {
        return !platformService.isOnEmulator()
    }

}
