/*
 * Pulls transaction fields out of free-form receipt text through independent String extensions.
 * Each regex-based one returns its first match or null. Many require a label followed by
 * whitespace, ':' or '=', with the value bounded by whitespace or the text's ends, and they read a
 * numbered capture group. Only the date path reads the system clock.
 */
package com.welvetix.pos.utils

import com.welvetix.pos.type.Option
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal fun String.getStatus(): String {
    return when {
        // Any text lacking "aprovado" in any case, including an empty string, is reported as
        // canceled.
        this.contains("aprovado", true) -> "approved"
        else -> "canceled"
    }
}

internal fun String.getPaymentType(): Int? {
    return when {
        // Installment words are tested before "credito", so text holding both maps to
        // installments. Accented spellings such as "crédito" do not match.
        this.contains("parcelado", true) || this.contains("parcelada", true) ->
            Option.CREDIT_WITH_INSTALLMENTS.code

        this.contains("credito", true) ->
            Option.CREDIT.code

        this.contains("debito", true) ->
            Option.DEBIT.code

        this.contains("pix", true) ->
            Option.PIX.code

        else -> null
    }
}

internal fun String.getValue(): Int? {
    // Needs 'R', '£' or '$', at least one space, then digits and separators. Dropping every dot
    // and comma turns "R$ 1.234,56" into 123456, and an empty or over-Int run gives null.
    return Regex(Pattern.AMOUNT, RegexOption.IGNORE_CASE).find(this)
        ?.groups?.get(2)?.value
        ?.let {
            if (it.contains(".")) it.replace(".", "") else it
        }
        ?.let {
            if (it.contains(",")) it.replace(",", "") else it
        }
        ?.trim()
        ?.toIntOrNull()
}

/**
 * Matches a masked number of 9 to 12 asterisks followed by 4 or 5 digits, such as
 * "************1234".
 */
internal fun String.getPAN() = Regex(
    Pattern.PAN,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(1)?.value?.trim()

/**
 * Accepts the label AUT, AUTH or AUTO, followed by exactly six letters or digits.
 */
internal fun String.getAUTO(): String? = Regex(
    Pattern.AUTO,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(1)?.value

/**
 * extract acquiring issuer tags
 * @return null
 */
internal fun String.getAcquiring(): String? {
    // Always returns null, whatever the text.
    return null
}

/**
 * extract tag AID from receipt (EMV)
 * @return AID
 */
internal fun String.getAID(): String? {
    // Group 1 wraps the whole match, so group 2 holds the 12 to 32 hex characters.
    return Regex(
        Pattern.AID,
        RegexOption.IGNORE_CASE
    ).find(this)?.groups?.get(2)?.value
}

/**
 * extract tag ARQC from receipt (EMV)
 * @return ARQC
 */
internal fun String.getARQC(): String? {
    return Regex(
        Pattern.ARQC,
        RegexOption.IGNORE_CASE
    ).find(this)?.groups?.get(2)?.value
}

/**
 * extract document type from receipt
 * @return docType
 */
internal fun String.getDocumentType(): String {
    return when {
        // The check is case-sensitive and CPF is tested first, so text holding both reports CPF.
        this.contains("CPF") -> "CPF"
        this.contains("CNPJ") -> "CNPJ"
        else -> ""
    }
}

/**
 * extract document from receipt
 * @return document
 */
internal fun String.getDocument(): String? {
    // Returns an empty string, not null, when neither label appears.
    return when {
        this.contains("CPF") -> getCPF()
        this.contains("CNPJ") -> getCNPJ()
        else -> ""
    }
}


/**
 * Group 3 is the bare 11-digit form. A punctuated ddd.ddd.ddd-dd number fills group 2, so it
 * yields null.
 */
internal fun String.getCPF(): String? = Regex(
    Pattern.CPF,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(3)?.value

/**
 * Group 1 captures the label inside a lookahead and \1 consumes it. Group 2 is the 14 bare digits,
 * while the punctuated form lands in group 3 and yields null.
 */
internal fun String.getCNPJ(): String? = Regex(
    Pattern.CNPJ,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(2)?.value

/**
 * extract NSU from receipt
 * @return NSU
 */
internal fun String.getNSU(): String? = Regex(
    Pattern.NSU,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(2)?.value

/**
 * extract the date from receipt
 * @return date
 */
internal fun String.getDate(): String? = cleanUpDate(
    Regex(
        Pattern.DATE,
        RegexOption.IGNORE_CASE
    ).find(this)?.groups?.get(2)?.value
)


/**
 * Day and month come from the first two '/' parts, or from the last two when the year comes first,
 * but the year is always the current one. A match of "25/12" gives "25/12/" plus this year, and a
 * null match gives null.
 */
private fun cleanUpDate(date: String?): String? {
    val splitDate = date?.split("/")
    val day = splitDate?.get(if (splitDate[0].length == 4) 2 else 0)
    val month = splitDate?.get(1)
    val year = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year
    return if (day != null && month != null) formatDate(
        day.padStart(2, '0'), month.padStart(2, '0'), year
    ) else null
}

private fun formatDate(day: String, month: String, year: Int) = "${day}/${month}/${year}"

/**
 * extract the hour from receipt
 * @return hour
 */
internal fun String.getHour(): String? = Regex(
    Pattern.HOUR,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(2)?.value

/**
 * extract the CV from receipt
 * @return CV
 */
internal fun String.getCV(): String? = Regex(
    Pattern.CV,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(2)?.value

/**
 * extract pixId from receipt (PIX)
 * @return pixId
 */
internal fun String.getIdPix(): String? = Regex(
    Pattern.PIX_ID, RegexOption.IGNORE_CASE
).find(this)?.groups?.get(2)?.value

/**
 * extract ReceiptId from receipt (PIX)
 * @return ReceiptId
 */
internal fun String.getReceiptId(): String? = Regex(
    Pattern.RECEIPT_ID,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(2)?.value

/**
 * extract TrxId from receipt (PIX)
 * @return TrxId
 */
internal fun String.getTrxId(): String? = Regex(
    Pattern.TRX_ID,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(2)?.value

/**
 * Needs the count, exactly one whitespace and PARCELAS, so "3 PARCELAS" gives 3.
 */
internal fun String.getInstallments(): Int? = Regex(
    Pattern.INSTALLMENTS,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(2)?.value?.toIntOrNull()

/**
 * Takes the first run of [A-z] or digit characters, words joined by one space or hyphen, that is
 * followed by whitespace and '-', so "VISA - CREDITO" gives "VISA".
 */
internal fun String.getBrand(): String? = Regex(
    Pattern.BRAND,
    RegexOption.IGNORE_CASE
).find(this)?.groups?.get(2)?.value?.trim()
