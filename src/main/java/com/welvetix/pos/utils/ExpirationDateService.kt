/*
 * Checks that the expiration date read at a fixed position of the GetCard output matches the one
 * in its track 2 data or, failing that, the GoOnChip 5F24 tag. Whenever either side yields no
 * valid YYMM value, the check passes.
 */
package com.welvetix.pos.utils

import com.welvetix.pos.extension.substringOrNull

class ExpirationDateService {
    /**
     * Validate the expiration date based on authorization outputs
     */
    fun checkExpirationDate(getCardOutput: String, goOnChipOutput: String): Boolean {
        // Get expiration date from GetCard output using index range (301 to 304)
        val formattedExpirationDate = getCardOutput.substringOrNull(301, 305)
            ?.takeIf { it.isValidExpiration() } ?: return true
        // Track 2 is used when it yields a valid date, and GoOnChip is consulted only if it does
        // not.
        var tagExpirationDate = getExpirationDateFromTrack2EquivalentData(getCardOutput)

        if (tagExpirationDate == null) {
            // Get expiration date from GoOnChip tag 5F24
            tagExpirationDate = getExpirationDateFromGoc(goOnChipOutput)
                ?.takeIf { it.isValidExpiration() } ?: return true
        }

        return formattedExpirationDate == tagExpirationDate
    }

    private fun String.isValidExpiration(): Boolean {
        // The value must be four digits whose last two are a month from 01 to 12, so "2612" passes
        // and "2613" fails.
        val regex = Regex("^\\d{2}(0[1-9]|1[0-2])$")
        return regex.matches(this)
    }

    /**
     * Get expiration date from GetCard Track 2 Equivalent Data
     */
    private fun getExpirationDateFromTrack2EquivalentData(data: String): String? {
        val parts = data.split("=")
        // The output must hold exactly one '='; with none or several, this returns null.
        if (parts.size == 2) {
            // Get the next 4 characters after the '=' (expiration date)
            return parts[1].substringOrNull(0, 4)?.takeIf { it.isValidExpiration() }
        }
        return null // Return null if the format is not as expected
    }

    /**
     * Get expiration date from GoOnChip output
     */
    private fun getExpirationDateFromGoc(data: String): String? {
        val regex = Regex("5F24(..)")
        val result = regex.find(data, 0) ?: return null
        // The two characters after 5F24 are read as a decimal byte length and doubled into
        // characters, so "5F24022612" gives length 2, four characters, "2612".
        val length = result.groupValues[1].toIntOrNull() ?: return null
        val charsToExtract = length * 2

        val startPosition = result.range.last + 1

        return data.substringOrNull(startPosition, startPosition + charsToExtract)
    }
}
