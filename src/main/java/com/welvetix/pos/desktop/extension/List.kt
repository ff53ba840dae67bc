/*
 * Copies a UByte list into a ByteArray, keeping each byte's bits.
 */
package com.welvetix.pos.desktop.extension

import kotlin.UByte

@OptIn(ExperimentalUnsignedTypes::class)
internal fun List<UByte>.toByteArray() = ByteArray(size) { get(it).toByte() }
