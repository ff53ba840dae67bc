/*
 * Each terminal type carries its family, which Terminal.family reads; the family property is
 * internal to the module.
 */
package com.welvetix.pos.terminal

/**
 * Supported terminals for physical pin pads (POS) or mobile
 */
enum class TerminalType(internal val family: TerminalFamily) {
    Unknown(TerminalFamily.None),
    PinPad(TerminalFamily.POS),
    Smart(TerminalFamily.POS),
    Mobile(TerminalFamily.POS),
    Android(TerminalFamily.Mobile),
    iOS(TerminalFamily.Mobile);
}
