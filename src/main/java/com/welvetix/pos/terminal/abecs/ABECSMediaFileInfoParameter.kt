/*
 * Builds the fixed 10-byte body of field 31, which describes a media file by its size, CRC-16 and
 * type. serializeData writes the parts in a set order: the file size as 4 big-endian bytes, the
 * CRC as 2 big-endian bytes, the type code as 1 byte, and 3 zero bytes. The three mutable
 * properties are read only when serializing or printing.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream
import kotlin.text.HexFormat

/**
 * ABECS Media File Info parameter.
 */
class ABECSMediaFileInfoParameter : ABECSParameter(31U) {

    /**
     * The size is 4 + 2 + 1 + 3 = 10 bytes, and the min and max sizes return the same value, so
     * the field never varies in length.
     */
    override val dataSize: Short = (FILE_SIZE_LENGTH + CRC16_LENGTH + FILE_TYPE_LENGTH + UNUSED_LENGTH).toShort()

    override val minDataSize: Short
        get() = dataSize

    override val maxDataSize: Short
        get() = dataSize

    var fileSize = 0U

    var crc16: UShort = 0U

    var fileType: FileType = FileType.NONE

    override fun serializeData(outputStream: OutputStream) {
        // A fileSize of 0x00012345 is written as [00, 01, 23, 45].
        outputStream.write(fileSize.toABECSBigEndianBinary(FILE_SIZE_LENGTH))
        outputStream.write(crc16.toABECSBigEndianBinary(CRC16_LENGTH))
        // One byte holds the enum's code, for example 02 for JPG.
        outputStream.write(fileType.value.toABECSBinary(FILE_TYPE_LENGTH))
        // The Int 0 written into 3 bytes gives [00, 00, 00].
        outputStream.write(0.toABECSBinary(UNUSED_LENGTH)) // UnusedLength
    }

    override fun toString(): String {
        // crc16 prints as four lower-case hex digits after 0x, for example 0x0a1b.
        return "$fieldId = { fileSize = $fileSize, crc16 = ${crc16.toHexString(crc16PrintHexFormat)}, fileType = ${fileType.name} }"
    }

    companion object {

        const val FILE_SIZE_LENGTH : Short = 4

        const val CRC16_LENGTH : Short = 2

        const val FILE_TYPE_LENGTH : Short = 1

        const val UNUSED_LENGTH : Short = 3

        private val crc16PrintHexFormat : HexFormat by lazy {
            HexFormat {
                number {
                    prefix = "0x"
                    suffix = ""
                    removeLeadingZeros = false
                }
            }
        }

    }

    /**
     * The value is the byte serializeData writes, so changing a code changes the serialized
     * output.
     */
    enum class FileType(val value : UByte) {
        NONE(0U),
        PNG(1U),
        JPG(2U),
        GIF(3U)
    }

}
