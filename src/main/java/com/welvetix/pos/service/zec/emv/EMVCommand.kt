/*
 * Base for EMV commands built from an ordered set of attributes. Subclasses declare fields through
 * the protected factory helpers, and each helper registers its attribute. copyTo writes an
 * optional header (a 3-character name, the zero-padded attribute length and a version byte) and
 * then every attribute. copyFrom reads the same layout back, so the enable flags must match on
 * both sides.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopEMVException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream
import com.welvetix.pos.utils.stream.PlatformByteArrayOutputStream

@Suppress("MemberVisibilityCanBePrivate")
abstract class EMVCommand(
    val name: String,
    val version: Int = 0x00,
    val lengthWidth: Int = 3,
) {
    /**
     * These header fields are kept out of attributes, so commandLength and payload leave them out.
     */
    private val nameAttribute = CommandTextAttribute("command", 3)
    private val lengthAttribute = CommandNumberAttribute("length", lengthWidth).min(0)
    private val versionAttribute = CommandBinaryAttribute("version", 1)
    /**
     * mutableSetOf keeps insertion order, so declaration order is wire order; an attribute whose
     * name is already present is not added again.
     */
    private val attributes = mutableSetOf<CommandAttribute<*>>()

    private var copyCommandNameEnabled = true
    private var copyCommandLengthEnabled = true
    /**
     * The version byte is written or read only when a nonzero version was given.
     */
    private var copyCommandVersionEnabled = version > 0
    /**
     * When set, the length field also counts the version width; attributes totalling 20 bytes give
     * 21.
     */
    private var sumCommandVersionLengthEnabled = false

    /**
     * Subclasses switch the header fields through these setters, usually from an init block.
     */
    protected fun setCopyCommandNameEnabled(enabled: Boolean) { copyCommandNameEnabled = enabled }
    protected fun setCopyCommandLengthEnabled(enabled: Boolean) { copyCommandLengthEnabled = enabled }
    protected fun setCopyCommandVersionEnabled(enabled: Boolean) { copyCommandVersionEnabled = enabled }
    protected fun setSumCommandVersionLengthEnabled(enabled: Boolean) { sumCommandVersionLengthEnabled = enabled }

    val commandName get() = nameAttribute()
    val commandLength get() = attributes.sumOf { it.length }
    val commandVersion get() = version
    val properties: Iterable<String> get() = attributes.map { it.name }
    /**
     * Serializes only the attributes, with no name, length or version header.
     */
    val payload get() = PlatformByteArrayOutputStream().also { attributes.forEach { a -> a.copyTo(it) } }.toByteArray().decodeToString()

    fun copyTo(outputStream: OutputStream) {
        copyCommandNameTo(outputStream)
        copyCommandLengthTo(outputStream)
        copyCommandVersionTo(outputStream)
        attributes.forEach { it.copyTo(outputStream) }
    }

    private fun copyCommandNameTo(outputStream: OutputStream) {
        if (!copyCommandNameEnabled) return
        // The name is set from the constructor on every write, so any name read by copyFrom is
        // replaced here.
        nameAttribute(name)
        nameAttribute.copyTo(outputStream)
    }

    private fun copyCommandLengthTo(outputStream: OutputStream) {
        if (!copyCommandLengthEnabled) return

        // The length is recomputed from the current attributes on each write.
        if (sumCommandVersionLengthEnabled) lengthAttribute(commandLength + versionAttribute.width)
        else lengthAttribute(commandLength)

        lengthAttribute.copyTo(outputStream)
    }

    private fun copyCommandVersionTo(outputStream: OutputStream) {
        if (!copyCommandVersionEnabled) return
        if (versionAttribute.width > 4) throw ZoopEMVException("attribute version cannot be more than 4 bytes")
        // Fills each version byte by masking. For the one-byte width, the mask is 0xff, so version
        // 0x02 becomes the byte 0x02.
        val data = ByteArray(versionAttribute.width) {
            val mask = 0xff shl versionAttribute.width - 1 shr it
            (version and mask and 0xff).toByte()
        }
        versionAttribute(data)
        versionAttribute.copyTo(outputStream)
    }

    /**
     * Reads in the same order copyTo writes; the name, length and version read are only stored in
     * the header attributes.
     */
    fun copyFrom(inputStream: InputStream) {
        copyCommandNameFrom(inputStream)
        copyCommandLengthFrom(inputStream)
        copyCommandVersionFrom(inputStream)
        attributes.forEach { it.copyFrom(inputStream) }
    }

    private fun copyCommandNameFrom(inputStream: InputStream) {
        if (!copyCommandNameEnabled) return
        nameAttribute.copyFrom(inputStream)
    }

    private fun copyCommandLengthFrom(inputStream: InputStream) {
        if (!copyCommandLengthEnabled) return
        lengthAttribute.copyFrom(inputStream)
    }

    private fun copyCommandVersionFrom(inputStream: InputStream) {
        if (!copyCommandVersionEnabled) return
        versionAttribute.copyFrom(inputStream)
    }

    fun addAttribute(attribute: CommandAttribute<*>) {
        attributes += attribute
    }

    fun removeAttribute(attribute: CommandAttribute<*>) {
        attributes -= attribute
    }

    override fun toString(): String {
        // Unlike payload, the result includes the enabled header fields.
        val byteArrayOutputStream = PlatformByteArrayOutputStream(commandLength)
        copyTo(byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray().decodeToString()
    }

    /**
     * Each helper creates its attribute and registers it, so declaring a property in a subclass
     * also fixes its place in the wire order.
     */
    protected fun text(name: String, width: Int): CommandTextAttribute {
        val result = CommandTextAttribute(name, width)
        addAttribute(result)
        return result
    }

    protected fun number(name: String, width: Int): CommandNumberAttribute {
        val result = CommandNumberAttribute(name, width)
        addAttribute(result)
        return result
    }

    /**
     * A one-character number attribute configured with min 0 and max 1.
     */
    protected fun flag(name: String): CommandNumberAttribute {
        val result = number(name, 1).min(0).max(1)
        addAttribute(result)
        return result
    }

    protected fun binary(name: String, width: Int): CommandBinaryAttribute {
        val result = CommandBinaryAttribute(name, width)
        addAttribute(result)
        return result
    }

    protected fun dynamic(name: String, lengthSize: Int): CommandDynamicAttribute {
        val result = CommandDynamicAttribute(name, lengthSize)
        addAttribute(result)
        return result
    }

    protected fun gorge(name: String): CommandGorgeAttribute {
        val result = CommandGorgeAttribute(name)
        addAttribute(result)
        return result
    }

    protected fun raw(name: String): CommandRawAttribute {
        val result = CommandRawAttribute(name)
        addAttribute(result)
        return result
    }

    protected fun segment(name: String, lengthSize: Int, multiplier: Int): CommandSegmentAttribute {
        val result = CommandSegmentAttribute(name, lengthSize, multiplier)
        addAttribute(result)
        return result
    }
}
