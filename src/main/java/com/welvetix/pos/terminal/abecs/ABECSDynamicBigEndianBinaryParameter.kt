/*
 * Lets a big-endian binary parameter carry a variable number of bytes: dataSize follows the stored
 * array's size, clamped to 0..maxDataSize. For example, with maxLength 4, a 6-byte value reports 4
 * and an empty value reports 0.
 */
package com.welvetix.pos.terminal.abecs

/**
 * An [ABECSDynamicBigEndianBinaryParameter] is an [ABECSBigEndianBinaryParameter] whose [dataSize]
 * follows the size of its value, between 0 and [maxDataSize].
 * [maxDataSize] must be between 0 and 995, and defaults to 995.
 */
open class ABECSDynamicBigEndianBinaryParameter(
    fieldId: UShort,
    maxLength: Short = MAX_DATA_SIZE
) : ABECSBigEndianBinaryParameter(fieldId) {
    /**
     * The minimum size of the binary.
     */
    final override val minDataSize: Short = 0
    /**
     * The maximum of the allowed binary array.
     */
    final override val maxDataSize: Short =
        if (maxLength in 0..MAX_DATA_SIZE) maxLength else {
            // The check runs during construction, so a command whose helper passes a maxLength
            // outside 0..995 fails when it is created, not later when it is serialized.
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
