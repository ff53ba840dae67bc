package com.welvetix.pos.terminal

/**
 * Pin pad command
 *
 * Example: SimplePinPadCommand("OPN")
 */
interface PinPadCommand {

    /**
     * Get the bytes to send to the pin pad
     */
    fun toByteArray(): ByteArray
}
