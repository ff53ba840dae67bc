/*
 * Converts a byte list to an array through invoke, as if calling a function.
 */
package com.welvetix.pos.desktop.controller

/**
 * Returns the list of bytes as a ByteArray.
 */
internal object QrCodeBytesConverter {

    operator fun invoke(from: List<Byte>): ByteArray {
        return from.toByteArray()
    }
}
