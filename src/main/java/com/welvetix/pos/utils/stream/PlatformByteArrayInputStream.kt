/*
 * Adapts java.io.ByteArrayInputStream to the InputStream interface by forwarding every call to one
 * private instance over the given array, so all reads share one position and return -1 once it is
 * exhausted.
 */
package com.welvetix.pos.utils.stream

import java.io.ByteArrayInputStream

class PlatformByteArrayInputStream(byteArray: ByteArray) : InputStream {

    private val internalInputStream = ByteArrayInputStream(byteArray)

    override fun read(): Int = internalInputStream.read()

    override fun read(byteArray: ByteArray): Int = internalInputStream.read(byteArray)

    override fun read(byteArray: ByteArray, off: Int, len: Int): Int =
        internalInputStream.read(byteArray, off, len)

    override fun available(): Int = internalInputStream.available()

    /**
     * Drains everything from the current position, after which available() is 0.
     */
    override fun readBytes(): ByteArray = internalInputStream.readBytes()
}
