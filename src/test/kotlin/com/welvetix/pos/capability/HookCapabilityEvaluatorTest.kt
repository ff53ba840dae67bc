/*
 * Checks that HookCapabilityEvaluator passes on an InternalPlatformService over an empty Context,
 * and fails once the platform reports a forbidden app installed.
 */
package com.welvetix.pos.capability

import com.welvetix.pos.service.platform.InternalPlatformService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.Context
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HookCapabilityEvaluatorTest {

    @Test
    fun `the hook check passes a desktop host and fails one with a forbidden app`() {
        val desktop = InternalPlatformService(object : Context() {})
        assertTrue(HookCapabilityEvaluator(desktop).evaluate())
        // Every other PlatformService member is delegated to the desktop service, so
        // forbiddenAppInstalled is the only difference between the two evaluations.
        val hooked = object : PlatformService by desktop {
            override val forbiddenAppInstalled = true
        }
        assertFalse(HookCapabilityEvaluator(hooked).evaluate())
    }
}
