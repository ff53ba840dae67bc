/*
 * Extracts a status code written before a dash, after a dash or in trailing parentheses of a
 * failure message, and returns null when the message has none.
 */
package com.welvetix.desktop.server.request

// Patterns for extracting status codes from various failure message formats:
//   "AmountLessThanMinimum"           (no code, pure text)
//   "AmountLessThanMinimum-10008"     (code after dash)
//   "10008-AmountLessThanMinimum"     (code before dash)
//   "AmountLessThanMinimum (10008)"   (code in parentheses)
private val statusCodePattern by lazy { Regex("""^\s*0*(0|[1-9]\d*)\s*-|-\s*0*(0|[1-9]\d*)\s*$|\(0*(0|[1-9]\d*)\)\s*$""") }

fun statusCodeFromFailureMessage(message: String): Int? {
    val match = statusCodePattern.find(message) ?: return null
    // Only one alternative's group is filled per match (e.g. "AmountLessThanMinimum-10008" fills
    // the second, giving 10008); a code too large for Int gives null.
    return match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }?.toIntOrNull()
}
