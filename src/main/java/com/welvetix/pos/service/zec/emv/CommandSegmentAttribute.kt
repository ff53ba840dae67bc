/*
 * Holds a text field made of equal units of multiplier characters, written as the number of units
 * in lengthSize decimal digits followed by the units. Product lists use units of 4 ("02" then
 * "01020304" for two products) and TLV data uses units of 2, one byte per hex pair. A value that is
 * not a whole number of units is padded to the next one.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

class CommandSegmentAttribute internal constructor(
    name: String,
    val lengthSize: Int,
    val multiplier: Int,
) : CommandAttribute<CommandSegmentAttribute>(name, lengthSize) {
    private var value = ""

    private val units get() = (value.length + multiplier - 1) / multiplier

    override val length get() = lengthSize + units * multiplier

    override fun serialize(outputStream: OutputStream) {
        val header = buildString {
            append(units)
            padValue(this, lengthSize)
        }
        if (header.length > lengthSize) {
            throw ZoopException("emv attribute \"$name\" has $units units, more than $lengthSize digits can count")
        }
        val data = buildString {
            append(value)
            padValue(this, units * multiplier)
        }
        outputStream.write(header.encodeToByteArray())
        outputStream.write(data.encodeToByteArray())
    }

    override fun deserialize(inputStream: InputStream) {
        val header = ByteArray(lengthSize)
        inputStream.read(header)
        val count = CommandDynamicAttribute.readCount(name, header)
        val buffer = ByteArray(count * multiplier)
        inputStream.read(buffer)
        value = buffer.decodeToString()
    }

    operator fun invoke(text: String): String {
        value = text
        return value
    }

    operator fun invoke(): String = value

    override fun toString() = value
}
