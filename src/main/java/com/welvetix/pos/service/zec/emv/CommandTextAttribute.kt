/*
 * Holds a fixed-width text field. The string is padded or cut to width when written and read back
 * as exactly width bytes. When a pattern is set, it is checked around each copy.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

class CommandTextAttribute internal constructor(
    name: String,
    width: Int,
) : CommandAttribute<CommandTextAttribute>(name, width) {
    private var value = ""
    private var pattern: Regex? = null

    override val length get() = width

    override fun beforeCopyTo() {
        super.beforeCopyTo()
        valid()
    }

    override fun afterCopyFrom() {
        super.afterCopyFrom()
        valid()
    }

    /**
     * Runs before a write and after a read. With no pattern set nothing is checked; otherwise a
     * mismatch throws ZoopException naming the attribute and its value.
     */
    private fun valid() {
        validPattern()
    }

    private fun validPattern() {
        val pattern = pattern ?: return
        if (!pattern.matches(value)) {
            throw ZoopException("emv attribute \"$name\" with value \"$value\" doesn't match the pattern \"$pattern\"")
        }
    }

    override fun serialize(outputStream: OutputStream) {
        val data = buildString {
            append(value)
            padValue(this, width)
            truncateValue(this)
        }
        outputStream.write(data.encodeToByteArray())
    }

    /**
     * Reads width bytes and stores them through invoke, so any padding is kept and the pattern is
     * matched against the full padded text.
     */
    override fun deserialize(inputStream: InputStream) {
        val buffer = ByteArray(width)
        inputStream.read(buffer)
        this(buffer.decodeToString())
    }

    fun pattern(regex: Regex): CommandTextAttribute {
        pattern = regex
        return this
    }

    /**
     * Stores the text unchanged; padding and cutting are applied only in serialize.
     */
    operator fun invoke(text: String): String {
        value = text
        return value
    }

    operator fun invoke(): String = value

    override fun toString() = value
}
