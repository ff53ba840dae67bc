/*
 * Base for ABECS fields: serialize writes the field id and the data size as fixed-width headers,
 * then lets each subclass write its own payload, and size reports header plus data.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

sealed class ABECSParameter(val fieldId: UShort) {

    companion object {
        const val ID_LENGTH: Short = 2
        const val SIZE_LENGTH: Short = 2

        const val MIN_DATA_SIZE = 0.toShort()
        const val MAX_DATA_SIZE = 995.toShort()
    }

    val headerSize: Short = (ID_LENGTH + SIZE_LENGTH).toShort()

    abstract val minDataSize: Short

    abstract val maxDataSize: Short

    abstract val dataSize: Short

    /**
     * Example: a field with dataSize 10 has size 4 + 10 = 14.
     */
    val size: Short get() = (headerSize + dataSize).toShort()

    fun serialize(outputStream: OutputStream) {
        outputStream.write(fieldId.toABECSBigEndianBinary(ID_LENGTH))
        outputStream.write(dataSize.toABECSBigEndianBinary(SIZE_LENGTH))
        serializeData(outputStream)
    }

    protected abstract fun serializeData(outputStream: OutputStream)
}
