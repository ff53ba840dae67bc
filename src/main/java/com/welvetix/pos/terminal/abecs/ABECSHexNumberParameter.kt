/*
 * Holds one Long and writes it as a fixed-width upper-case hex field whose width is the
 * constructor's length. The width becomes minDataSize, maxDataSize and dataSize alike, and these
 * and serializeData are final, so a subclass cannot change the size or encoding. Callers store a
 * value through the invoke overloads, and serializeData formats the last stored value.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream
import kotlin.text.HexFormat

/**
 * ABECS Hexadecimal Number parameter: a fixed-length field holding a number written with
 * the digits 0...9 and A...F (upper case), left-padded with zeros.
 */
open class ABECSHexNumberParameter(
    fieldId: UShort,
    length: Short,
) : ABECSParameter(fieldId) {

    init {
        // A length outside 0..995 makes the constructor throw IllegalArgumentException.
        require(length in 0..MAX_DATA_SIZE) {
            "`length` must be between 0 and 995."
        }
    }

    final override val minDataSize: Short = length

    final override val maxDataSize: Short
        get() = minDataSize

    final override val dataSize: Short = minDataSize

    /**
     * The value starts at 0, so serializing before any set writes [length] '0' digits.
     */
    private var value: Long = 0L

    final override fun serializeData(outputStream: OutputStream) {
        // Negative values are sign-extended and wide values keep only their low digits. For
        // example, -1 with length 3 is written as "FFF".
        outputStream.write(value.toABECSHexNumber(dataSize))
    }

    /**
     * Returns the stored value of this ABECS Hexadecimal Number Parameter.
     */
    operator fun invoke(): Long {
        return value
    }

    /**
     * Sets the stored value of this ABECS Hexadecimal Number Parameter.
     */
    operator fun invoke(newValue: Byte) {
        // toLong sign-extends, so a Byte of -1 is stored as -1 and a 4-digit field shows "FFFF",
        // not "00FF".
        invoke(newValue.toLong())
    }

    /**
     * Sets the stored value of this ABECS Hexadecimal Number Parameter.
     */
    operator fun invoke(newValue: Short) {
        invoke(newValue.toLong())
    }

    /**
     * Sets the stored value of this ABECS Hexadecimal Number Parameter.
     */
    operator fun invoke(newValue: Int) {
        invoke(newValue.toLong())
    }

    /**
     * Sets the stored value of this ABECS Hexadecimal Number Parameter.
     */
    operator fun invoke(newValue: Long) {
        value = newValue
    }

    override fun toString(): String {
        // Prints all 16 lower-case hex digits after 0x, whatever the field width; 31 shows as
        // 0x000000000000001f.
        return "$fieldId = ${value.toHexString(printHexFormat)}"
    }

    companion object {
        /**
         * Built once on first use and shared by every instance.
         */
        private val printHexFormat
            by lazy {
                HexFormat {
                    number {
                        prefix = "0x"
                        suffix = ""
                        removeLeadingZeros = false
                    }
                }
            }
    }
}
