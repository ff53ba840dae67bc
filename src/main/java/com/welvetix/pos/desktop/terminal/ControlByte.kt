/*
 * Maps the single-byte control codes to names, and InputPacket matches a packet's bytes against
 * these codes.
 */
package com.welvetix.pos.desktop.terminal

enum class ControlByte(val code: Byte) {
    EOT(0x04),  // End Of Transmission
    ACK(0x06),  // Acknowledge
    DC3(0x13),  // Device Control 3. XOFF (Ctrl+S) for transmission stop
    NAK(0x15),  // Negative Acknowledge
    SYN(0x16),  // Synchronous Idle
    ETB(0x17),  // End transmission block
    CAN(0x18)   // Cancel
}
