/*
 * Six groups PinPadError assigns, each owning its own band of codes.
 */
package com.welvetix.pos.terminal

/**
 * Category of the pin pad error code
 */
enum class PinPadErrorCategory {
    Basic,
    Communication,
    PinPadReport,
    SAM,
    ChipWithContact,
    ChipWithoutContact
}
