/*
 * Holds a text field with neither width nor length header, placed last in a command: it is
 * written as its UTF-8 bytes and reading swallows everything left in the stream. The command
 * carries its size in a separate number field (gcr_length, goc_length in SCR).
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

class CommandGorgeAttribute internal constructor(
    name: String,
) : CommandAttribute<CommandGorgeAttribute>(name, 0) {
    private var value = ""

    override val length get() = value.encodeToByteArray().size

    override fun serialize(outputStream: OutputStream) {
        outputStream.write(value.encodeToByteArray())
    }

    override fun deserialize(inputStream: InputStream) {
        value = inputStream.readBytes().decodeToString()
    }

    operator fun invoke(text: String): String {
        value = text
        return value
    }

    operator fun invoke(): String = value

    override fun toString() = value
}
