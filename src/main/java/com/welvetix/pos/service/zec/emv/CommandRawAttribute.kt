/*
 * Holds a byte field with neither width nor length header, placed last in a command: its bytes
 * are written as they are and reading takes everything left in the stream.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

class CommandRawAttribute internal constructor(
    name: String,
) : CommandAttribute<CommandRawAttribute>(name, 0) {
    private var value = ByteArray(0)

    override val length get() = value.size

    override fun serialize(outputStream: OutputStream) {
        outputStream.write(value)
    }

    override fun deserialize(inputStream: InputStream) {
        value = inputStream.readBytes()
    }

    operator fun invoke(data: ByteArray): ByteArray {
        value = data.copyOf()
        return value
    }

    operator fun invoke(): ByteArray = value

    override fun toString() = value.decodeToString()
}
