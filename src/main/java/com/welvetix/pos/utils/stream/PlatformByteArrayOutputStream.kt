/*
 * Adapts java.io.ByteArrayOutputStream to the OutputStream interface, collecting written bytes in
 * a growing buffer that toByteArray reads back.
 */
package com.welvetix.pos.utils.stream

import java.io.ByteArrayOutputStream

class PlatformByteArrayOutputStream : OutputStream {

    private val internalByteArrayOutputStream: ByteArrayOutputStream

    constructor() {
        internalByteArrayOutputStream = ByteArrayOutputStream()
    }

    /**
     * The size is only the initial capacity; a negative value makes ByteArrayOutputStream throw
     * IllegalArgumentException.
     */
    constructor(size: Int) {
        internalByteArrayOutputStream = ByteArrayOutputStream(size)
    }

    /**
     * Returns a copy, so later writes do not change it.
     */
    fun toByteArray(): ByteArray = internalByteArrayOutputStream.toByteArray()

    /**
     * Only the low 8 bits of value are stored.
     */
    override fun write(value: Int) = internalByteArrayOutputStream.write(value)

    override fun write(b: ByteArray) = internalByteArrayOutputStream.write(b)

    override fun write(b: ByteArray, off: Int, len: Int) =
        internalByteArrayOutputStream.write(b, off, len)
}
