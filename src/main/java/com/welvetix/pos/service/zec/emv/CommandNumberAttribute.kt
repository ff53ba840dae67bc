/*
 * Holds a fixed-width decimal number field. The value is written as its digits padded to width
 * (zeros on the left by default) and read back from exactly width bytes. Optional min and max
 * bounds are checked around each copy, while clamp pulls every stored value into its range.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

class CommandNumberAttribute internal constructor(
    name: String,
    width: Int,
) : CommandAttribute<CommandNumberAttribute>(name, width) {
    private var value = 0L
    private var min: Long? = null
    private var max: Long? = null
    private var clamp: LongRange? = null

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
     * Throws ZoopException naming the attribute when the value lies outside min or max.
     */
    private fun valid() {
        min?.let {
            if (value < it) throw ZoopException("emv attribute \"$name\" with value \"$value\" is less than the minimum \"$it\"")
        }
        max?.let {
            if (value > it) throw ZoopException("emv attribute \"$name\" with value \"$value\" is greater than the maximum \"$it\"")
        }
    }

    /**
     * A value with more digits than width cannot be sent without changing it, so it throws.
     */
    override fun serialize(outputStream: OutputStream) {
        val data = buildString {
            append(value)
            padValue(this, width)
        }
        if (data.length > width) {
            throw ZoopException("emv attribute \"$name\" with value \"$value\" doesn't fit in $width digits")
        }
        outputStream.write(data.encodeToByteArray())
    }

    /**
     * Reads width bytes; padding spaces and leading zeros are dropped before parsing, so wide
     * fields of zeros read as 0. A blank field reads as 0 unless the attribute is required.
     */
    override fun deserialize(inputStream: InputStream) {
        val buffer = ByteArray(width)
        inputStream.read(buffer)
        val text = buffer.decodeToString().trim()
        if (text.isEmpty() && isRequired) {
            throw ZoopException("emv attribute \"$name\" is required but came empty")
        }
        val digits = text.trimStart('0').ifEmpty { "0" }
        value = digits.toLongOrNull()
            ?: throw ZoopException("emv attribute \"$name\" with value \"$text\" is not a number")
    }

    fun min(value: Long): CommandNumberAttribute {
        min = value
        return this
    }

    fun max(value: Long): CommandNumberAttribute {
        max = value
        return this
    }

    fun range(min: Long, max: Long): CommandNumberAttribute {
        min(min)
        return max(max)
    }

    /**
     * Values stored afterwards are coerced into [min, max] instead of failing the bound check.
     */
    fun clamp(min: Long, max: Long): CommandNumberAttribute {
        clamp = min..max
        return this
    }

    operator fun invoke(number: Long): Long {
        value = clamp?.let { number.coerceIn(it) } ?: number
        return value
    }

    operator fun invoke(number: Int): Long = this(number.toLong())

    operator fun invoke(): Long = value

    override fun toString() = value.toString()
}
