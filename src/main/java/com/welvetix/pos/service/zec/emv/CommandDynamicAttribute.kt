/*
 * Holds a variable-length text field. It is written as its byte count in lengthSize decimal digits
 * (zero-padded on the left) followed by the UTF-8 bytes, so "abc" with lengthSize 3 becomes
 * "003abc". Reading takes the count first and then that many bytes.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

class CommandDynamicAttribute internal constructor(
    name: String,
    val lengthSize: Int,
) : CommandAttribute<CommandDynamicAttribute>(name, lengthSize) {
    private var value = ""

    override val length get() = lengthSize + value.encodeToByteArray().size

    override fun serialize(outputStream: OutputStream) {
        val data = value.encodeToByteArray()
        val header = buildString {
            append(data.size)
            padValue(this, lengthSize)
        }
        if (header.length > lengthSize) {
            throw ZoopException("emv attribute \"$name\" has ${data.size} bytes, more than $lengthSize digits can count")
        }
        outputStream.write(header.encodeToByteArray())
        outputStream.write(data)
    }

    override fun deserialize(inputStream: InputStream) {
        val header = ByteArray(lengthSize)
        inputStream.read(header)
        val size = readCount(name, header)
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        value = buffer.decodeToString()
    }

    operator fun invoke(text: String): String {
        value = text
        return value
    }

    operator fun invoke(): String = value

    override fun toString() = value

    internal companion object {
        /**
         * Parses a decimal count header; spaces around it are ignored and a blank header counts 0.
         */
        fun readCount(name: String, header: ByteArray): Int {
            val text = header.decodeToString().trim()
            if (text.isEmpty()) return 0
            return text.toIntOrNull()?.takeIf { it >= 0 }
                ?: throw ZoopException("emv attribute \"$name\" with length \"$text\" is not a count")
        }
    }
}
