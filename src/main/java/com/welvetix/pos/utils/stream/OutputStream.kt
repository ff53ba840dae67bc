/*
 * Platform-neutral byte sink with the three write signatures of java.io.OutputStream.
 */
package com.welvetix.pos.utils.stream

interface OutputStream {

    fun write(value: Int)
    fun write(b: ByteArray)
    fun write(b: ByteArray, off: Int, len: Int)
}
