/*
 * Regular-expression source strings for pulling transaction fields out of receipt text; each must
 * be compiled before matching. Most require the value to follow input start or whitespace and,
 * through a lookahead, to precede whitespace or input end, so that trailing separator is left
 * unconsumed.
 */
package com.welvetix.pos.utils

object Pattern {

    // Transaction fields related
    const val AMOUNT = "R([\u00A3$]) * ([\\d,.]*)"
    const val BRAND = "((?:^|[\\s\\n])([A-z\\d](?:[\\s\\-]?[A-z\\d])*)(?=$|[\\s\\n]))\\s-"
    /**
     * Masked card number: 9 to 12 asterisks followed by 4 or 5 digits, such as ************1234.
     */
    const val PAN = "(?:^|[\\s\\n])(\\*{9,12}\\d{4,5})(?=$|[\\s\\n])"
    const val AUTO = "(?:^|[\\s\\n])AUT[HO]?(?:\\s|\\s*[:=])\\s*([0-9a-z]{6})(?=$|[\\s\\n])"
    const val CPF = "((?:CPF(?:\\s|\\s*[:=]\\s*))(?:(\\d{3}(?:\\.\\d{3}){2}-\\d{2})|(\\d{11})))"
    /**
     * The lookahead sets group 1 only when a CNPJ label is present, so a bare 14-digit run needs
     * that label through \1, while the dotted form takes it optionally.
     */
    const val CNPJ = "(?:^|[\\s\\n])(?:(?=(CNPJ(?:\\s|\\s*[:=]\\s*)))|)(?:\\1(\\d{14})|\\1?(\\d{2}(?:\\.\\d{3}){2}/\\d{4}-\\d{2}))(?=$|[\\s\\n])"

    // Transaction details related
    const val NSU = "((?:^|[\\s\\n])NSU(?:\\s|\\s*[:=]\\s*)([\\dA-Z]{32}|\\d{6})(?=$|[\\s\\n]))"
    const val DATE = "((?:^|[\\s\\n])(\\d{4}([/])\\d{2}\\3\\d{2}|\\d{2}([/])\\d{2}(?:\\4(?:\\d{4}|\\d{2}))?)(?=$|[\\s\\n]))"
    const val HOUR = "((?:^|[\\s\\n])T?([0-2]\\d(?::[0-5]\\d){1,2})(?=$|[\\s\\n]))"
    const val CV = "((?:^|[\\s\\n])CV(?:\\s|\\s*[:=]\\s*)([\\dA-z](?:(?:\\s?-)?\\s?[\\dA-z])*)(?=$|[\\s\\n]))"
    const val ARQC = "((?:^|[\\s\\n])ARQC(?:\\s|\\s*[:=]\\s*)([\\dA-F]{16})(?=$|[\\s\\n]))"
    const val AID = "((?:^|\\s)AID(?:\\s|\\s*[:=]\\s*)([\\dA-F]{12,32})(?=$|\\s))"
    const val PIX_ID = "((?:^|[\\s\\n])ID(?:\\s|\\s*[:=]\\s*)([\\dA-F]{32})(?=$|[\\s\\n]))"
    /**
     * Group 2 holds the count, for example 3 from "3 PARCELAS".
     */
    const val INSTALLMENTS = "((?:^|\\s)(\\d+)\\sPARCELAS(?=$|\\s))"
    const val RECEIPT_ID = "((?:^|[\\s\\n])idReceipt(?:\\s|\\s*[:=]\\s*)([\\dA-F]{32})(?=$|[\\s\\n]))"
    const val TRX_ID = "((?:^|[\\s\\n])idTrx(?:\\s|\\s*[:=]\\s*)([\\dA-F]{32})(?=$|[\\s\\n]))"
}
