/*
 * Models one fixed-width field of an EMV command. Subclasses supply the byte format through
 * serialize, deserialize and length. This base wraps each copy in before and after hooks and
 * provides padding and truncation helpers. The configuration methods change the field and return
 * it typed as the subclass, so calls can chain, as in pad(' ').required().
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

abstract class CommandAttribute<Attribute> internal constructor(
    val name: String,
    val width: Int,
) {
    private var padCharacter = '0'
    private var padDirection = PadDirection.Left
    private var required = false

    protected val isRequired get() = required

    abstract val length: Int

    /**
     * Runs the before hook, then the subclass serialization, then the after hook; subclasses place
     * checks in these hooks.
     */
    fun copyTo(outputStream: OutputStream) {
        beforeCopyTo()
        serialize(outputStream)
        afterCopyTo()
    }

    protected open fun beforeCopyTo() {
    }

    protected open fun afterCopyTo() {
    }

    fun copyFrom(inputStream: InputStream) {
        beforeCopyFrom()
        deserialize(inputStream)
        afterCopyFrom()
    }

    protected open fun beforeCopyFrom() {
    }

    protected open fun afterCopyFrom() {
    }

    /**
     * Replaces the builder's contents with the value padded to size. With '0' and Left, "7" at
     * size 3 becomes "007"; content already at or above size stays unchanged.
     */
    protected fun padValue(source: StringBuilder, size: Int = width) {
        val value = when (padDirection) {
            PadDirection.Left -> source.padStart(size, padCharacter)
            else -> source.padEnd(size, padCharacter)
        }
        source.clear()
        source.append(value)
    }

    /**
     * Drops every character past width, so "12345" at width 3 becomes "123".
     */
    protected fun truncateValue(source: StringBuilder) {
        if (source.length > width) {
            source.deleteRange(width, source.length)
        }
    }

    protected abstract fun serialize(outputStream: OutputStream)
    protected abstract fun deserialize(inputStream: InputStream)

    /**
     * Returns this typed as the subclass so configuration calls can chain.
     */
    fun padCharacter(character: Char): Attribute {
        this.padCharacter = character
        return this as Attribute
    }

    fun padDirection(direction: PadDirection): Attribute {
        this.padDirection = direction
        return this as Attribute
    }

    fun pad(character: Char, direction: PadDirection = PadDirection.Left): Attribute {
        padCharacter(character)
        padDirection(direction)
        return this as Attribute
    }

    fun required(): Attribute {
        required = true
        return this as Attribute
    }

    /**
     * Equality and hash use only the name, so a set of attributes holds at most one attribute per
     * name.
     */
    override fun equals(other: Any?) = name == (other as? CommandAttribute<*>)?.name

    override fun hashCode() = name.hashCode()

    enum class PadDirection {
        Left,
        Right,
    }
}
