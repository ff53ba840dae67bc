/*
 * Growable byte array that appends bytes, shorts and ints with the high byte first and reads
 * values back from the tail. size marks the end of written data: writes advance it and reads move
 * it back, so a read consumes the most recently written bytes. array returns a copy trimmed to
 * size.
 */
package com.welvetix.pos.desktop.utils

class ByteBuffer(private var buffer: ByteArray) {
    private var size = 0

    companion object {
        private const val DEFAULT_CAPACITY = 16

        fun allocate(capacity: Int): ByteBuffer {
            return ByteBuffer(ByteArray(capacity))
        }
    }

    constructor(initialCapacity: Int = DEFAULT_CAPACITY) : this(ByteArray(initialCapacity))

    fun writeByte(value: Byte) {
        ensureCapacity(size + 1)
        buffer[size++] = value
    }

    fun writeShort(value: Short) {
        ensureCapacity(size + 2)
        buffer[size++] = (value.toInt() shr 8).toByte()
        buffer[size++] = value.toByte()
    }

    fun writeInt(value: Int) {
        ensureCapacity(size + 4)
        // Write in big-endian format
        buffer[size++] = (value shr 24).toByte()
        buffer[size++] = (value shr 16).toByte()
        buffer[size++] = (value shr 8).toByte()
        buffer[size++] = value.toByte()
    }

    fun readByte(): Byte {
        // Underflow is checked before decrementing, so size never goes negative.
        if (size < 1) throw IllegalStateException("Buffer underflow")
        return buffer[--size]
    }

    fun readShort(): Short {
        if (size < 2) throw IllegalStateException("Buffer underflow")
        return ((buffer[--size].toInt() and 0xFF) or (buffer[--size].toInt() and 0xFF shl 8)).toShort()
    }

    fun readInt(): Int {
        if (size < 4) throw IllegalStateException("Buffer underflow")
        return (buffer[--size].toInt() and 0xFF) or
                (buffer[--size].toInt() and 0xFF shl 8) or
                (buffer[--size].toInt() and 0xFF shl 16) or
                (buffer[--size].toInt() and 0xFF shl 24)
    }

    fun capacity(): Int {
        return buffer.size
    }

    fun put(b: Byte) {
        ensureCapacity(size + 1)
        buffer[size++] = b
    }

    fun putShort(s: Short) {
        ensureCapacity(size + 2)
        buffer[size++] = (s.toInt() shr 8).toByte()
        buffer[size++] = s.toByte()
    }

    fun put(bytes: ByteArray) {
        ensureCapacity(size + bytes.size)
        for (byte in bytes) {
            buffer[size++] = byte
        }
    }

    fun array(): ByteArray {
        // Later writes cannot change the returned array, and unused capacity past size is left
        // out.
        return buffer.copyOf(size)
    }

    private fun ensureCapacity(minCapacity: Int) {
        if (minCapacity > buffer.size) {
            // Growth at least doubles: with capacity 16 and size 15, writeInt needs 19, giving
            // max(32, 19) = 32. A zero-capacity buffer gets exactly minCapacity, since doubling
            // zero stays zero.
            val newCapacity = maxOf(buffer.size * 2, minCapacity)
            buffer = buffer.copyOf(newCapacity)
        }
    }
}
