/*
 * Gives a big-endian binary parameter one size chosen at construction: minDataSize, maxDataSize
 * and dataSize all equal length, whatever the stored array holds. For example, length 8 always
 * reports 8.
 */
package com.welvetix.pos.terminal.abecs

/**
 * An [ABECSFixedBigEndianBinaryParameter] is an [ABECSBigEndianBinaryParameter] whose [dataSize] is equal to [minDataSize], and [maxDataSize].
 * The length must be between 0 and 995.
 */
open class ABECSFixedBigEndianBinaryParameter(fieldId: UShort, length: Short) : ABECSBigEndianBinaryParameter(fieldId) {
    /**
     * The minimum size of the binary.
     */
    final override val minDataSize: Short =
        if (length in 0..MAX_DATA_SIZE) length else {
            // The check runs once, at construction, so a length outside 0..995 makes the command
            // that declares this parameter throw.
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
