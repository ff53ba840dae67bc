/*
 * Lets a text parameter vary in length: dataSize follows the length of value, clamped to
 * 0..maxDataSize. For example, with maxLength 10, a 12-character value reports 10 and an empty
 * value reports 0.
 */
package com.welvetix.pos.terminal.abecs

/**
 * An [ABECSDynamicTextParameter] is an [ABECSTextParameter] whose [dataSize]
 * follows the length of its value, between 0 and [maxDataSize].
 * [maxDataSize] must be between 0 and 995, and defaults to 995.
 */
open class ABECSDynamicTextParameter(fieldId: UShort, maxLength: Short = MAX_DATA_SIZE) : ABECSTextParameter(fieldId) {
    /**
     * The minimum size of the `value` (in bytes).
     */
    final override val minDataSize: Short = 0
    /**
     * The maximum size of the `value` (in bytes).
     */
    final override val maxDataSize: Short =
        if (maxLength in 0..MAX_DATA_SIZE) maxLength else {
            // The range is enforced in the initializer, so a maxLength outside 0..995 makes the
            // declaring command throw as soon as it is constructed.
            throw IllegalArgumentException("`maxLength` must be between 0 and 995.")
        }
    /**
     * Since this parameter can have a dynamic amount of bytes,
     * we must represent its actual length in the [dataSize],
     * instead of the sum of its bytes.
     *
     * Hence, we obtain the length of [value], limited to
     * [minDataSize] and [maxDataSize].
     */
    final override val dataSize: Short
        get() = minOf(maxOf(minDataSize, value.length.toShort()), maxDataSize)
}
