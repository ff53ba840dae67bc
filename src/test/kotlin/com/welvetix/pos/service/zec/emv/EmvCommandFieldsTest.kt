/*
 * Checks three EMV command pieces. A text attribute is cut to its width when copied out, the
 * version 22 CHR command has a seller property, and UnbindGroupPredicate matches only its own
 * class and action pair.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.utils.stream.PlatformByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class EmvCommandFieldsTest {

    @Test
    fun `a text longer than its field is written at the field's width`() {
        val out = PlatformByteArrayOutputStream()
        // Width 3 given "abcd": copyTo writes only "abc".
        CommandTextAttribute("name", 3).apply { invoke("abcd") }.copyTo(out)
        assertEquals("abc", out.toByteArray().decodeToString())
    }

    @Test
    fun `a version 22 charge carries its seller as a field of its own`() {
        assertTrue("seller" in EMVCommands.V22.CHR().properties)
    }

    @Test
    fun `the unbind predicate matches the pair of its class and action only`() {
        val action: suspend (Any) -> EMVCommand = { EMVCommands.Shared.END() }
        val matches = UnbindGroupPredicate(EMVCommands.Shared.TLI::class, action)
        assertTrue(matches(EMVCommands.Shared.TLI::class to action))
        // The same action with a different class must not match.
        assertFalse(matches(EMVCommands.Shared.TLR::class to action))
    }
}
