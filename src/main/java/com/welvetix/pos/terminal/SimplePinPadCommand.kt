/*
 * Sends the input string unchanged as the command's bytes and text.
 */
package com.welvetix.pos.terminal

/**
 * Simple pin pad command with only a string as input
 */
abstract class SimplePinPadCommand(val input: String) : PinPadCommand {
    /**
     * Characters outside ISO-8859-1 become '?'.
     */
    override fun toByteArray(): ByteArray {
        return input.toByteArray(charset = Charsets.ISO_8859_1)
    }

    override fun toString(): String {
        return input
    }
}
