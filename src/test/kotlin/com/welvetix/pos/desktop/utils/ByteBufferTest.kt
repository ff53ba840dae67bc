/*
 * Checks that a new ByteBuffer reads back the same short, and the same int, that was written into
 * it.
 */
package com.welvetix.pos.desktop.utils

import kotlin.test.Test
import kotlin.test.assertEquals

class ByteBufferTest {
    @Test
    fun `a written short reads back unchanged`() {
        val buffer = ByteBuffer().apply { writeShort(0x1234) }
        assertEquals(0x1234.toShort(), buffer.readShort())
    }

    @Test
    fun `a written int reads back unchanged`() {
        val buffer = ByteBuffer().apply { writeInt(0x12345678) }
        assertEquals(0x12345678, buffer.readInt())
    }
}
