/*
 * Platform-neutral byte source whose read methods mirror java.io.InputStream's signatures.
 */
package com.welvetix.pos.utils.stream

interface InputStream {

    fun read(): Int
    fun read(byteArray: ByteArray): Int
    fun read(byteArray: ByteArray, off: Int, len: Int): Int
    fun available(): Int
    fun readBytes(): ByteArray
}
