/*
 * Holds a signed Long field of fixed width and writes it after the shared header, encoding it with
 * toABECSNumber to exactly the length given at construction; the invoke operators read or replace
 * the value.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

class ABECSNumberParameter(
        fieldId: UShort,
        length: Short) : ABECSParameter(fieldId) {

    init {
        // Widths outside 0..MAX_DATA_SIZE throw, e.g. 996, so size never exceeds 4 + 995 = 999.
        if (length !in 0..MAX_DATA_SIZE) {
            throw IllegalArgumentException("`length` must be between 0 and $MAX_DATA_SIZE.")
        }
    }

    override val minDataSize: Short = length
    override val maxDataSize: Short get() = minDataSize
    override val dataSize: Short = length

    private var value: Long = 0

    override fun serializeData(outputStream: OutputStream) {
        outputStream.write(value.toABECSNumber(dataSize))
    }

    operator fun invoke(): Long {
        return value
    }

    operator fun invoke(newValue: Byte) = invoke(newValue.toLong())
    operator fun invoke(newValue: Short) = invoke(newValue.toLong())
    operator fun invoke(newValue: Int) = invoke(newValue.toLong())
    operator fun invoke(newValue: Long) {
        value = newValue
    }

    override fun toString(): String {
        return "$fieldId = $value"
    }
}
