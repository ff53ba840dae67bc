/*
 * A coarse grouping that each TerminalType maps to; None pairs only with Unknown.
 */
package com.welvetix.pos.terminal

enum class TerminalFamily {
    None, POS, Mobile
}
