/*
 * Gives a binary parameter a single size set at construction. minDataSize, maxDataSize and
 * dataSize all equal length regardless of the stored array; for example, length 12 always reports
 * 12.
 */
package com.welvetix.pos.terminal.abecs

/**
 * An [ABECSFixedBinaryParameter] is an [ABECSBinaryParameter] whose [dataSize] is equal to [minDataSize], and [maxDataSize].
 * The length must be between 0 and 995.
 */
open class ABECSFixedBinaryParameter(fieldId: UShort, length: Short) : ABECSBinaryParameter(fieldId) {
    /**
     * The minimum size of the binary.
     */
    final override val minDataSize: Short =
        if (length in 0..MAX_DATA_SIZE) length else {
            // The check happens in the initializer, so an out-of-range length fails when the
            // owning command is built.
            throw IllegalArgumentException("`length` must be between 0 and 995.")
        }
    /**
     * The maximum size of the binary.
     */
    final override val maxDataSize: Short = minDataSize
    /**
     * The size of the binary # of bytes.
     */
    final override val dataSize: Short = minDataSize
}
