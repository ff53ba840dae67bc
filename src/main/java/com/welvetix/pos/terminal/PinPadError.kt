/*
 * Maps each pin pad failure to a category and a numeric code, with an optional text reason. Codes
 * fall into bands by category: Basic 10-22, Communication 30-34, PinPadReport 40-45, SAM 50-52,
 * ChipWithContact 60-79 and ChipWithoutContact 80-87, plus UNKNOWN at 255. Checked entry by entry,
 * every code is unique across the whole enum, not just within its category. The enum offers no
 * lookup by code, so turning a received code into an entry happens outside it.
 */
package com.welvetix.pos.terminal

/**
 * Errors from the terminal when a command was sent incorrectly, this is separated by category, for each category the
 * error code is unique.
 */
@Suppress("MagicNumber")
enum class PinPadError(val category: PinPadErrorCategory, val code: Int, val reason: String = "") {
    /**
     * Only entry whose reason is set; all others keep the default. Its code 255 lies outside every
     * band, so it cannot collide with a category code.
     */
    UNKNOWN(category = PinPadErrorCategory.Basic, code = 255, reason = "unknown"),
    /**
     * Basic codes run consecutively from 10 to 22 with no gaps.
     */
    INVALID_CALL(category = PinPadErrorCategory.Basic, code = 10),
    INVALID_PARAMETER(category = PinPadErrorCategory.Basic, code = 11),
    TIMEOUT(category = PinPadErrorCategory.Basic, code = 12),
    CANCEL(category = PinPadErrorCategory.Basic, code = 13),
    ALREADY_OPEN(category = PinPadErrorCategory.Basic, code = 14),
    NOT_OPEN(category = PinPadErrorCategory.Basic, code = 15),
    EXECUTION(category = PinPadErrorCategory.Basic, code = 16),
    INVALID_MODEL(category = PinPadErrorCategory.Basic, code = 17),
    NOT_FOUND_FUNCTION(category = PinPadErrorCategory.Basic, code = 18),
    REQUIRED_PARAMETER(category = PinPadErrorCategory.Basic, code = 19),
    TABLE_EXPIRED(category = PinPadErrorCategory.Basic, code = 20),
    TABLE_RECORD(category = PinPadErrorCategory.Basic, code = 21),
    NOT_FOUND_APPLICATION(category = PinPadErrorCategory.Basic, code = 22),

    /**
     * Communication band 30-34 leaves 35-39 unused.
     */
    INVALID_SERIAL_PORT(category = PinPadErrorCategory.Communication, code = 30),
    COMMUNICATION(category = PinPadErrorCategory.Communication, code = 31),
    UNKNOWN_STATUS(category = PinPadErrorCategory.Communication, code = 32),
    INVALID_RESPONSE_FORMAT(category = PinPadErrorCategory.Communication, code = 33),
    COMMUNICATION_TIMEOUT(category = PinPadErrorCategory.Communication, code = 34),

    /**
     * RSP_OVERFL at 45 closes this band; 46-49 are unused.
     */
    INTERNAL(category = PinPadErrorCategory.PinPadReport, code = 40),
    MAGNETIC_CARD_READING(category = PinPadErrorCategory.PinPadReport, code = 41),
    PIN(category = PinPadErrorCategory.PinPadReport, code = 42),
    NOT_FOUND_CARD(category = PinPadErrorCategory.PinPadReport, code = 43),
    PIN_BUSY(category = PinPadErrorCategory.PinPadReport, code = 44),
    RSP_OVERFL(category = PinPadErrorCategory.PinPadReport, code = 45),

    /**
     * SAM band holds only three codes, 50 to 52.
     */
    GENERIC(category = PinPadErrorCategory.SAM, code = 50),
    NOT_FOUND_SAM(category = PinPadErrorCategory.SAM, code = 51),
    INVALID_SAM(category = PinPadErrorCategory.SAM, code = 52),

    /**
     * ChipWithContact is the largest band, twenty codes filling 60 through 79, so a new entry here
     * would spill into 80, which ChipWithoutContact already uses.
     */
    DUMB_CARD(category = PinPadErrorCategory.ChipWithContact, code = 60),
    CARD_CHIP_ERROR(category = PinPadErrorCategory.ChipWithContact, code = 61),
    INVALID_CARD(category = PinPadErrorCategory.ChipWithContact, code = 62),
    CARD_BLOCKED(category = PinPadErrorCategory.ChipWithContact, code = 63),
    CARD_NOT_AUTHORIZED(category = PinPadErrorCategory.ChipWithContact, code = 64),
    CARD_EXPIRED(category = PinPadErrorCategory.ChipWithContact, code = 65),
    CARD_INVALID_STRUCT(category = PinPadErrorCategory.ChipWithContact, code = 66),
    CARD_INVALID_DATA(category = PinPadErrorCategory.ChipWithContact, code = 67),
    CARD_PROBLEMS(category = PinPadErrorCategory.ChipWithContact, code = 68),
    CARD_INV_DATA(category = PinPadErrorCategory.ChipWithContact, code = 69),
    NOT_FOUND_CARD_APPLICATION(category = PinPadErrorCategory.ChipWithContact, code = 70),
    CARD_APPLICATION_NOT_AUTHORIZED(category = PinPadErrorCategory.ChipWithContact, code = 71),
    NO_BALANCE(category = PinPadErrorCategory.ChipWithContact, code = 72),
    EXCEEDED_LIMIT(category = PinPadErrorCategory.ChipWithContact, code = 73),
    CARD_NOT_EFFECT(category = PinPadErrorCategory.ChipWithContact, code = 74),
    INVALID_CURRENCY(category = PinPadErrorCategory.ChipWithContact, code = 75),
    FALLBACK(category = PinPadErrorCategory.ChipWithContact, code = 76),
    INVALID_AMOUNT(category = PinPadErrorCategory.ChipWithContact, code = 77),
    ERR_MAX_ID(category = PinPadErrorCategory.ChipWithContact, code = 78),
    /**
     * A separate constant from CARD_BLOCKED; the trailing underscore keeps the two names distinct,
     * and their codes, 63 and 79, differ.
     */
    CARD_BLOCKED_(category = PinPadErrorCategory.ChipWithContact, code = 79),

    MULTIPLE_CARD(category = PinPadErrorCategory.ChipWithoutContact, code = 80),
    NFC_COMMUNICATION(category = PinPadErrorCategory.ChipWithoutContact, code = 81),
    INVALID_DATA(category = PinPadErrorCategory.ChipWithoutContact, code = 82),
    CONTACTLESS_PROBLEMS(category = PinPadErrorCategory.ChipWithoutContact, code = 83),
    CONTACTLESS_APPLICATION_NOT_AVAILABLE(category = PinPadErrorCategory.ChipWithoutContact, code = 84),
    CONTACTLESS_APPLICATION_NOT_AUTHORIZED(category = PinPadErrorCategory.ChipWithoutContact, code = 85),
    CONTACTLESS_ON_DEVICE(category = PinPadErrorCategory.ChipWithoutContact, code = 86),
    /**
     * values() lists entries in declaration order, so inserting one mid-list shifts the ordinal of
     * every entry after it.
     */
    CONTACTLESS_FALLBACK(category = PinPadErrorCategory.ChipWithoutContact, code = 87)
}
