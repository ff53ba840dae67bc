/*
 * Maps payment options from a text name or from a second numeric scheme. Any unmatched input falls
 * back to UNKNOWN instead of throwing.
 */
package com.welvetix.pos.type

enum class Option(val code: Int) {
    CREDIT(0), DEBIT(1), CREDIT_WITH_INSTALLMENTS(2), VOUCHER(3),
    PIX(4),
    UNKNOWN(-1);

    companion object {
        /**
         * Trims and uppercases the name first, so " credit " gives CREDIT. Empty or unrecognised
         * text gives UNKNOWN.
         */
        @JvmStatic
        fun from(name: String): Option = when (name.trim().uppercase()) {
            "CREDIT" -> CREDIT
            "DEBIT" -> DEBIT
            "CREDIT_WITH_INSTALLMENTS" -> CREDIT_WITH_INSTALLMENTS
            "VOUCHER" -> VOUCHER
            "PIX" -> PIX
            else -> UNKNOWN
        }

        /**
         * This numbering differs from the enum's own code: DEBIT is 2 here but 1 in code. VOUCHER
         * and PIX are never produced by this function.
         */
        @JvmStatic
        internal fun fromBc(code: Int): Option = when (code) {
            1 -> CREDIT
            2 -> DEBIT
            99 -> CREDIT_WITH_INSTALLMENTS
            else -> UNKNOWN
        }
    }
}
