/*
 * Unsigned counterpart of the number parameter: it stores a ULong of fixed width and encodes it
 * with toABECSNumber to exactly the constructor length, after the shared header.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

class ABECSUnsignedNumberParameter(
        fieldId: UShort,
        length: Short) : ABECSParameter(fieldId) {

    init {
        // Widths outside 0..MAX_DATA_SIZE throw, which keeps minDataSize, maxDataSize and dataSize
        // equal and in range.
        if (length !in 0..MAX_DATA_SIZE) {
            throw IllegalArgumentException("`length` must be between 0 and $MAX_DATA_SIZE.")
        }
    }

    override val minDataSize: Short = length
    override val maxDataSize: Short get() = minDataSize
    override val dataSize: Short = length

    private var value: ULong = 0.toULong()

    override fun serializeData(outputStream: OutputStream) {
        outputStream.write(value.toABECSNumber(dataSize))
    }

    operator fun invoke(): ULong {
        return value
    }

    /**
     * Each narrower setter widens its argument and delegates to the ULong overload, so value
     * always holds the widened number.
     */
    operator fun invoke(newValue: UByte) = invoke(newValue.toULong())
    operator fun invoke(newValue: UShort) = invoke(newValue.toULong())
    operator fun invoke(newValue: UInt) = invoke(newValue.toULong())
    operator fun invoke(newValue: ULong) {
        value = newValue
    }

    override fun toString(): String {
        return "$fieldId = $value"
    }
}
