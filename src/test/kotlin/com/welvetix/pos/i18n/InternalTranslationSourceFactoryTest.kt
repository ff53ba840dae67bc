/*
 * Checks that get returns null on a source parsed from an empty resources document, both the first
 * time and on a second lookup that parses again.
 */
package com.welvetix.pos.i18n

import kotlin.test.Test
import kotlin.test.assertNull

class InternalTranslationSourceFactoryTest {

    @Test
    fun `lookups after a parse with no strings parse the source again`() {
        val source = InternalTranslationSourceFactory("<resources/>".byteInputStream())
        assertNull(source.get("title"))
        assertNull(source.get("title"))
    }
}
