/*
 * Keeps a parameter's raw bytes and writes them through toABECSBinary, using the subclass's
 * dataSize. The invoke operators read or replace the bytes at any time before serialization.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

sealed class ABECSBinaryParameter(
    fieldId: UShort
) : ABECSParameter(fieldId) {

    /**
     * The stored array is passed with dataSize and is not checked against minDataSize or
     * maxDataSize here.
     */
    final override fun serializeData(outputStream: OutputStream) =
        outputStream.write(value.toABECSBinary(dataSize))

    /**
     * The array of raw bytes. Must be of length defined
     * by [minDataSize] and [maxDataSize].
     */
    protected var value: ByteArray = ByteArray(0)

    operator fun invoke(): ByteArray = value

    /**
     * The array is kept as is; a single Byte or UByte becomes a one-element array first.
     */
    operator fun invoke(newValue: ByteArray) {
        value = newValue
    }

    operator fun invoke(newValue: UByteArray) = invoke(newValue.toByteArray())

    operator fun invoke(newValue: Byte) = invoke(byteArrayOf(newValue))

    operator fun invoke(newValue: UByte) = invoke(byteArrayOf(newValue.toByte()))

    override fun toString(): String = "$fieldId = [${value.size} bytes]"
}
