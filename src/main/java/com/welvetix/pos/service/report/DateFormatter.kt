/*
 * Converts dates between a display form (dd/MM/year) and a database form (year-MM-dd), and formats
 * times as zero-padded HH:mm. It also parses these strings back into DateParameters and
 * TimeParameters. Parsing first turns any database-form date into display form, so either form can
 * be parsed.
 */
package com.welvetix.pos.service.report

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/**
 * A true dbFormat gives year-MM-dd and a false one gives dd/MM/year. Both pad the day and month to
 * two digits.
 */
fun LocalDate.formatDate(dbFormat: Boolean): String {
    return if (!dbFormat) formatDate() else formatDateToDb()
}

private fun LocalDate.formatDate(): String {
    return "${this.dayOfMonth.toString().padStart(2, '0')}/" +
            "${this.monthNumber.toString().padStart(2, '0')}/" +
            "${this.year}"
}

private fun LocalDate.formatDateToDb(): String {
    return "${this.year}-" +
            "${this.monthNumber.toString().padStart(2, '0')}-" +
            this.dayOfMonth.toString().padStart(2, '0')
}

fun LocalDateTime.formatTime(): String {
    return "${this.hour.toString().padStart(2, '0')}:" +
            "${this.minute.toString().padStart(2, '0')}"
}

/**
 * Reorders the three slash-separated parts. Text without a slash is returned as is, and text with
 * fewer than three parts throws an index exception.
 */
fun String.formatDateToDb(): String {
    if (!this.contains("/")) {
        return this
    }
    val splitText = this.split("/")
    return "${splitText[2]}-${splitText[1]}-${splitText[0]}"
}

fun String.formatDateFromDb(): String {
    if (!this.contains("-")) {
        return this
    }
    val splitText = this.split("-")
    return "${splitText[2]}/${splitText[1]}/${splitText[0]}"
}

fun String.getDateParameters(): DateParameters {
    // Accepts either date form. toInt throws NumberFormatException on any non-numeric part, such
    // as a time left after the date.
    val splitDate = this.formatDateFromDb().trim().split('/')
    return DateParameters(
        day = splitDate[0].toInt(),
        month = splitDate[1].toInt(),
        year = splitDate[2].toInt()
    )
}

fun String.getTimeParameters(): TimeParameters {
    val splitTime = this.split(':')
    return TimeParameters(
        hour = splitTime[0].toInt(),
        minute = splitTime[1].toInt()
    )
}
