/*
 * Holds a fixed-width field of raw bytes. A shorter value is filled with zero bytes on the left, as a
 * big-endian number would be, and exactly width bytes are read back.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

class CommandBinaryAttribute internal constructor(
    name: String,
    width: Int,
) : CommandAttribute<CommandBinaryAttribute>(name, width) {
    private var value = ByteArray(0)

    override val length get() = width

    override fun serialize(outputStream: OutputStream) {
        if (value.size > width) {
            throw ZoopException("emv attribute \"$name\" has ${value.size} bytes, more than its width $width")
        }
        val fill = ByteArray(width - value.size)
        outputStream.write(fill)
        outputStream.write(value)
    }

    override fun deserialize(inputStream: InputStream) {
        val buffer = ByteArray(width)
        inputStream.read(buffer)
        value = buffer
    }

    operator fun invoke(data: ByteArray): ByteArray {
        value = data.copyOf()
        return value
    }

    operator fun invoke(): ByteArray = value

    override fun toString() = value.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
}
