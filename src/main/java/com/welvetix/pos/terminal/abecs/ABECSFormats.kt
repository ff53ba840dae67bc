/*
 * Turns strings, signed and unsigned integers and byte arrays into fixed-width byte fields for
 * ABECS messages. Text fields are right-padded with spaces. Decimal and hex number fields are
 * left-padded with zeros and keep only their rightmost characters, and all of them come out as
 * UTF-8 bytes. Binary fields are built by the private intoByteArray helpers, which lay a value out
 * least significant byte first, and the big-endian variants reverse that array afterwards.
 * Unsigned overloads reuse the signed, Long or ULong paths, so each kind of field is formatted in
 * one place.
 */
package com.welvetix.pos.terminal.abecs

/**
 * Converts this String to an NB string with the specified [length].
 * Pads the right side with space if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS NB string format.
 */
fun String.toABECSText(length: Short): ByteArray {
    // Padding and truncation count characters before the UTF-8 encoding. For example, "AB" with
    // length 4 gives the bytes of "AB  ", and "ABCDEF" with length 4 keeps "ABCD".
    return toABECSRightPaddedString(this, length, ' ')
}

/**
 * Converts this Byte to an N string with the specified [length].
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun Byte.toABECSNumber(length: Short): ByteArray {
    // Widening to Long keeps the sign, and all signed decimal overloads end in the Long formatter
    // below.
    return toLong().toABECSNumber(length)
}

/**
 * Converts this Short to an N string with the specified [length].
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun Short.toABECSNumber(length: Short): ByteArray {
    return toLong().toABECSNumber(length)
}

/**
 * Converts this Int to an N string with the specified [length].
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun Int.toABECSNumber(length: Short): ByteArray {
    return toLong().toABECSNumber(length)
}

/**
 * Converts this Long to an N string with the specified [length].
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun Long.toABECSNumber(length: Short): ByteArray {
    // The decimal digits from toString are left-padded with '0' and then cut to the last [length]
    // characters. So 123 with length 5 gives "00123", while 123456 with length 4 gives "3456": the
    // high digits are the ones dropped.
    return toABECSPaddedNumber(toString(), length)
}

/**
 * Converts this UByte to an N string with the specified [length].
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun UByte.toABECSNumber(length: Short): ByteArray {
    // toULong widens without sign extension, so 200 stays 200 instead of turning negative.
    return toULong().toABECSNumber(length)
}

/**
 * Converts this UShort to an N string with the specified [length].
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun UShort.toABECSNumber(length: Short): ByteArray {
    return toULong().toABECSNumber(length)
}

/**
 * Converts this UInt to an N string with the specified [length].
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun UInt.toABECSNumber(length: Short): ByteArray {
    return toULong().toABECSNumber(length)
}

/**
 * Converts this ULong to an N string with the specified [length].
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun ULong.toABECSNumber(length: Short): ByteArray {
    // ULong.toString prints the unsigned decimal, so values above Long.MAX_VALUE keep all their
    // digits (up to 20) before padding or cutting.
    return toABECSPaddedNumber(toString(), length)
}

/**
 * Converts this Byte to an N string with the specified [length].
 * In N strings, the hex value is represented using only the ASCII characters 0-9 and A-F (uppercase).
 *
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun Byte.toABECSHexNumber(length: Short): ByteArray {
    // Widening to Long sign-extends, so a negative Byte yields F digits. For example, -1 with
    // length 4 gives "FFFF", while the UByte overload for 255 gives "00FF".
    return toLong().toABECSHexNumber(length)
}

/**
 * Converts this Short to an N string with the specified [length].
 * In N strings, the hex value is represented using only the ASCII characters 0-9 and A-F (uppercase).
 *
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun Short.toABECSHexNumber(length: Short): ByteArray {
    return toLong().toABECSHexNumber(length)
}

/**
 * Converts this Int to an N string with the specified [length].
 * In N strings, the hex value is represented using only the ASCII characters 0-9 and A-F (uppercase).
 *
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun Int.toABECSHexNumber(length: Short): ByteArray {
    return toLong().toABECSHexNumber(length)
}

/**
 * Converts this Long to an N string with the specified [length].
 * In N strings, the hex value is represented using only the ASCII characters 0-9 and A-F (uppercase).
 *
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun Long.toABECSHexNumber(length: Short): ByteArray {
    // With HexFormat.UpperCase, Long.toHexString yields 16 upper-case digits with leading zeros,
    // so for a length up to 16, takeLast just keeps the low digits. For example, 0x1A with length
    // 4 gives "001A", and a length above 16 adds more '0' characters in front.
    return toABECSPaddedNumber(this.toHexString(HexFormat.UpperCase), length)
}

/**
 * Converts this UByte to an N string with the specified [length].
 * In N strings, the hex value is represented using only the ASCII characters 0-9 and A-F (uppercase).
 *
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun UByte.toABECSHexNumber(length: Short): ByteArray {
    // The path goes through ULong, so it zero-extends and no F digits appear from sign extension:
    // 0xFF with length 4 gives "00FF".
    return toULong().toABECSHexNumber(length)
}

/**
 * Converts this UShort to an N string with the specified [length].
 * In N strings, the hex value is represented using only the ASCII characters 0-9 and A-F (uppercase).
 *
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun UShort.toABECSHexNumber(length: Short): ByteArray {
    return toULong().toABECSHexNumber(length)
}

/**
 * Converts this UInt to an N string with the specified [length].
 * In N strings, the hex value is represented using only the ASCII characters 0-9 and A-F (uppercase).
 *
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun UInt.toABECSHexNumber(length: Short): ByteArray {
    return toULong().toABECSHexNumber(length)
}

/**
 * Converts this ULong to an N string with the specified [length].
 * In N strings, the hex value is represented using only the ASCII characters 0-9 and A-F (uppercase).
 *
 * Pads the left side with 0 if [String.length] is less than specified [length].
 * Truncates the output if [String.length] is greater than the specified [length].
 *
 * @param length The length of the output.
 *
 * @return This formatted as a String following the ABECS N string format.
 */
fun ULong.toABECSHexNumber(length: Short): ByteArray {
    // toLong keeps the bit pattern, so the 16 hex digits of the resulting Long are exactly the
    // unsigned hex digits of this ULong.
    return toABECSPaddedNumber(this.toLong().toHexString(HexFormat.UpperCase), length)
}

/**
 * Converts this Byte to a B string with the specified [length] bytes.
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun Byte.toABECSBinary(length: Short): ByteArray {
    // Only the Byte's single byte is copied, and the rest is zero: 0x7F with length 3 gives [7F,
    // 00, 00].
    return intoByteArray(this, length.toInt())
}

/**
 * Converts this Short to a B string with the specified [length] bytes.
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun Short.toABECSBinary(length: Short): ByteArray {
    // Only the Short's two bytes are copied, so -1 with length 4 gives [FF, FF, 00, 00], not four
    // FF bytes.
    return intoByteArray(this, length.toInt())
}

/**
 * Converts this Int to a B string with the specified [length] bytes.
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun Int.toABECSBinary(length: Short): ByteArray {
    // The output is little-endian. For example, 0x0102 with length 4 gives [02, 01, 00, 00], and
    // with length 1 only [02] remains.
    return intoByteArray(this, length.toInt())
}

/**
 * Converts this Long to a B string with the specified [length] bytes.
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun Long.toABECSBinary(length: Short): ByteArray {
    // Up to eight bytes are taken from the Long, lowest first, and a length above 8 fills the
    // remaining positions with zeros.
    return intoByteArray(this, length.toInt())
}

/**
 * Converts this UByte to a B string with the specified [length] bytes.
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun UByte.toABECSBinary(length: Short): ByteArray {
    // toByte keeps the bit pattern, so the output equals what the Byte overload writes for the
    // same bits.
    return toByte().toABECSBinary(length)
}

/**
 * Converts this UShort to a B string with the specified [length] bytes.
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun UShort.toABECSBinary(length: Short): ByteArray {
    return toShort().toABECSBinary(length)
}

/**
 * Converts this UInt to a B string with the specified [length] bytes.
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun UInt.toABECSBinary(length: Short): ByteArray {
    return toInt().toABECSBinary(length)
}

/**
 * Converts this ULong to a B string with the specified [length] bytes.
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun ULong.toABECSBinary(length: Short): ByteArray {
    return toLong().toABECSBinary(length)
}

/**
 * String to B string format is not defined by ABECS, instead uses UTF8 encoding.
 */
fun String.toABECSBinary(length: Short): ByteArray {
    // The UTF-8 bytes are cut or zero-filled by the ByteArray overload. For example, "AB" with
    // length 4 gives [41, 42, 00, 00].
    return encodeToByteArray().toABECSBinary(length)
}

/**
 * Truncates this ByteArray to a B string with the specified [length] bytes.
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun ByteArray.toABECSBinary(length: Short): ByteArray {
    // copyOf either drops the bytes past [length] or appends zero bytes at the end, so the result
    // has exactly [length] bytes.
    return copyOf(length.toInt())
}

/**
 * UByteArray to B string format is not defined by ABECS, instead converts UByte to Byte and then uses ByteArray.
 */
fun UByteArray.toABECSBinary(length: Short): ByteArray {
    // Each UByte keeps its bit pattern as a Byte, so the result matches the ByteArray overload on
    // the same bits.
    return toByteArray().toABECSBinary(length)
}

/**
 * Converts this Byte to a B string with the specified [length] bytes.
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun Byte.toABECSBigEndianBinary(length: Short): ByteArray {
    // The little-endian array from intoByteArray is reversed in place, which moves the padding
    // zeros to the front: 0x7F with length 3 gives [00, 00, 7F].
    return intoByteArray(this, length.toInt()).also { it.reverse() }
}

/**
 * Converts this Short to a B string with the specified [length] bytes (big-endian).
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun Short.toABECSBigEndianBinary(length: Short): ByteArray {
    return intoByteArray(this, length.toInt()).also { it.reverse() }
}

/**
 * Converts this Int to a B string with the specified [length] bytes (big-endian).
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun Int.toABECSBigEndianBinary(length: Short): ByteArray {
    // Truncation happens before the reversal and keeps the low bytes. So 0x0102 gives [00, 00, 01,
    // 02] with length 4, [01, 02] with length 2, and only [02] with length 1.
    return intoByteArray(this, length.toInt()).also { it.reverse() }
}

/**
 * Converts this Long to a B string with the specified [length] bytes (big-endian).
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun Long.toABECSBigEndianBinary(length: Short): ByteArray {
    // With a length above 8, the extra zero bytes come before the eight value bytes.
    return intoByteArray(this, length.toInt()).also { it.reverse() }
}

/**
 * Converts this UByte to a B string with the specified [length] bytes (big-endian).
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun UByte.toABECSBigEndianBinary(length: Short): ByteArray {
    // The Byte path works on the same bits, so 0xFF with length 2 gives [00, FF].
    return toByte().toABECSBigEndianBinary(length)
}

/**
 * Converts this UShort to a B string with the specified [length] bytes (big-endian).
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun UShort.toABECSBigEndianBinary(length: Short): ByteArray {
    return toShort().toABECSBigEndianBinary(length)
}

/**
 * Converts this UInt to a B string with the specified [length] bytes (big-endian).
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun UInt.toABECSBigEndianBinary(length: Short): ByteArray {
    return toInt().toABECSBigEndianBinary(length)
}

/**
 * Converts this ULong to a B string with the specified [length] bytes (big-endian).
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun ULong.toABECSBigEndianBinary(length: Short): ByteArray {
    return toLong().toABECSBigEndianBinary(length)
}

/**
 * String to B string format is not defined by ABECS, instead uses UTF8 encoding (in big-endian order).
 */
fun String.toABECSBigEndianBinary(length: Short): ByteArray {
    // The UTF-8 bytes themselves come out in reverse order, with the padding first: "AB" with
    // length 3 becomes [00, 42, 41].
    return encodeToByteArray().toABECSBigEndianBinary(length)
}

/**
 * Truncates this ByteArray to a B string with the specified [length] bytes (big-endian).
 *
 * @param length The length of the output.
 *
 * @return This formatted as a ByteArray following the ABECS B string format.
 */
fun ByteArray.toABECSBigEndianBinary(length: Short): ByteArray {
    // Zero-filling by copyOf happens before the reversal, so the padding ends up at the front and
    // truncation drops the input's trailing bytes. For example, [01, 02, 03] with length 2 becomes
    // [02, 01].
    return copyOf(length.toInt()).also { it.reverse() }
}

/**
 * UByteArray to B string format is not defined by ABECS, instead converts UByte to Byte and then uses ByteArray.
 */
fun UByteArray.toABECSBigEndianBinary(length: Short): ByteArray {
    return toByteArray().toABECSBigEndianBinary(length)
}

/**
 * Each width-specific overload passes its own type's byte count as firstN. This keeps the sign
 * bits added by the Long widening out of the positions beyond the original type.
 */
private fun intoByteArray(value: Byte, size: Int): ByteArray {
    return intoByteArray(value = value.toLong(), size, Byte.SIZE_BYTES)
}

private fun intoByteArray(value: Short, size: Int): ByteArray {
    return intoByteArray(value = value.toLong(), size, Short.SIZE_BYTES)
}

private fun intoByteArray(value: Int, size: Int): ByteArray {
    return intoByteArray(value = value.toLong(), size, Int.SIZE_BYTES)
}

private fun intoByteArray(value: Long, size: Int): ByteArray {
    return intoByteArray(value, size, Long.SIZE_BYTES)
}

// Writes the lowest [firstN] bytes of [value], least significant first, into an array of [size] bytes.
private fun intoByteArray(value: Long, size: Int, firstN: Int): ByteArray {
    // Index i takes bits 8i to 8i+7 of the value, and indexes from min(firstN, size) on stay zero.
    // For example, 0x0A0B with firstN 2 and size 3 gives [0B, 0A, 00].
    return ByteArray(size) { index ->
        if (index < minOf(firstN, size)) {
            (value ushr (index * Byte.SIZE_BITS) and 0xFF).toByte()
        } else {
            0
        }
    }
}

/**
 * The decimal and hex number formatters both end here, always padding with '0'.
 */
private fun toABECSPaddedNumber(value: String, length: Short): ByteArray {
    return toABECSLeftPaddedString(value, length, '0')
}

private fun toABECSLeftPaddedString(value: String, length: Short, padChar: Char): ByteArray {
    // Padding first and then calling takeLast grows short values on the left and cuts long values
    // on the left. So "7" with length 3 gives "007", and "12345" with length 3 gives "345".
    // padStart throws IllegalArgumentException for a negative length.
    return value.padStart(length.toInt(), padChar).takeLast(length.toInt()).encodeToByteArray()
}

private fun toABECSRightPaddedString(value: String, length: Short, padChar: Char): ByteArray {
    // This mirrors the left-padded helper: padding goes on the right and take keeps the leftmost
    // characters, so "ABCDE" with length 3 gives "ABC".
    return value.padEnd(length.toInt(), padChar).take(length.toInt()).encodeToByteArray()
}
