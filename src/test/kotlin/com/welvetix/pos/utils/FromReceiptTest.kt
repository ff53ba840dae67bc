/*
 * Checks that getDate finds a date in receipt text written either day first or year first, and
 * that Pattern.DATE matches a date with a four-digit year.
 */
package com.welvetix.pos.utils

import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class FromReceiptTest {

    @Test
    fun `full receipt dates are found in both orders`() {
        // The current year in the system zone; both getDate results are expected to carry it,
        // whatever year the text holds.
        val year = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year
        assertEquals("25/12/$year", "APROVADO 25/12/26 14:05".getDate())
        assertEquals("25/12/$year", "APROVADO 2026/12/25 14:05".getDate())
        assertNotNull(Regex(Pattern.DATE).find("DATA 25/12/2026"))
    }
}
