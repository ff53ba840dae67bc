/*
 * Lets a binary parameter carry a variable number of bytes: dataSize follows value.size, clamped
 * to 0..maxDataSize. For example, with maxLength 16, a 20-byte value reports 16 and a 3-byte value
 * reports 3.
 */
package com.welvetix.pos.terminal.abecs

/**
 * An [ABECSDynamicBinaryParameter] is an [ABECSBinaryParameter] whose [dataSize]
 * follows the size of its value, between 0 and [maxDataSize].
 * [maxDataSize] must be between 0 and 995, and defaults to 995.
 */
open class ABECSDynamicBinaryParameter(
    fieldId: UShort,
    maxLength: Short = MAX_DATA_SIZE
) : ABECSBinaryParameter(fieldId) {
    /**
     * The minimum size of the binary.
     */
    final override val minDataSize: Short = 0
    /**
     * The maximum of the allowed binary array.
     */
    final override val maxDataSize: Short =
        if (maxLength in 0..MAX_DATA_SIZE) maxLength else {
            // The check is made once, at construction, so an out-of-range maxLength makes the
            // command that declares this parameter throw when it is created.
            throw IllegalArgumentException("`maxLength` must be between 0 and 995.")
        }
    /**
     * Since this parameter can have a dynamic amount of bytes,
     * we must represent its actual length in the [dataSize],
     * instead of the sum of its bytes.
     *
     * Hence, we obtain the size of [value], limited to
     * [minDataSize] and [maxDataSize].
     */
    final override val dataSize: Short
        get() = minOf(maxOf(minDataSize, value.size.toShort()), maxDataSize)
}
