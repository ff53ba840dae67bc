/*
 * Gives a text parameter a single size fixed at construction. minDataSize, maxDataSize and
 * dataSize all equal length regardless of the current value; for example, length 4 always reports
 * 4.
 */
package com.welvetix.pos.terminal.abecs

/**
 * An [ABECSFixedTextParameter] is an [ABECSTextParameter] whose [dataSize] is equal to [minDataSize],
 * and [maxDataSize].
 * The length must be between 0 and 995.
 */
open class ABECSFixedTextParameter(fieldId: UShort, length: Short) : ABECSTextParameter(fieldId) {
    /**
     * The minimum size of the `value` (in bytes).
     */
    final override val minDataSize: Short =
        if (length in 0..MAX_DATA_SIZE) length else {
            // The check is enforced once, at construction, so the command declaring this parameter
            // throws if length is outside 0..995.
            throw IllegalArgumentException("`length` must be between 0 and 995.")
        }
    /**
     * The maximum size of the `value` (in bytes).
     */
    final override val maxDataSize: Short = minDataSize
    /**
     * The size of the `value` (in bytes).
     */
    final override val dataSize: Short = minDataSize
}
