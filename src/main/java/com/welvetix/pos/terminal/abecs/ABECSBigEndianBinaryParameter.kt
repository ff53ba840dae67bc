/*
 * Keeps a parameter's raw bytes and writes them through toABECSBigEndianBinary, using the dataSize
 * that each subclass defines. The invoke operators read or replace the bytes between
 * serializations.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

sealed class ABECSBigEndianBinaryParameter(
    fieldId: UShort
) : ABECSParameter(fieldId) {

    /**
     * The bytes and the subclass's dataSize are handed over together, and nothing here compares
     * value.size with that size.
     */
    final override fun serializeData(outputStream: OutputStream) =
        outputStream.write(value.toABECSBigEndianBinary(dataSize))

    /**
     * The array of raw bytes. Must be of length defined
     * by [minDataSize] and [maxDataSize].
     */
    protected var value: ByteArray = ByteArray(0)

    operator fun invoke(): ByteArray = value

    /**
     * The array is stored as given, with no length check; the other overloads first convert or
     * wrap their input into a ByteArray.
     */
    operator fun invoke(newValue: ByteArray) {
        value = newValue
    }

    operator fun invoke(newValue: UByteArray) = invoke(newValue.toByteArray())

    operator fun invoke(newValue: Byte) = invoke(byteArrayOf(newValue))

    operator fun invoke(newValue: UByte) = invoke(byteArrayOf(newValue.toByte()))

    override fun toString(): String = "$fieldId = [${value.size} bytes]"
}
