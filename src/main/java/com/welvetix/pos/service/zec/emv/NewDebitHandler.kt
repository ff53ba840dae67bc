/*
 * Decides whether a card product is dropped from the GCR candidate list, and converts product
 * lists between a concatenated string and a set of tags. shouldProductBeIgnoredInGcr runs two
 * checks in order: first whether the record's application type fits the payment type, then the
 * MasterCard priority rule. The priority rule compares the product's AID with two fixed lists and
 * lets a flag choose which list may pass.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.type.Option

/**
 * Joins the tags with no separator, so parseProductList gives the same set back only when every
 * tag is four characters long.
 */
@ExperimentalStdlibApi
internal fun assembleProductListFromProductTagSet(productTags: Set<String>) =
    StringBuilder().apply { productTags.forEach(this::append) }.toString()

@ExperimentalStdlibApi
internal fun parseProductList(productListAsStr: String): Set<String> {
    // chunked keeps a shorter last piece, so "ABCDABCDEF" gives {"ABCD", "EF"}. Repeated codes
    // collapse into one entry, and an empty string gives an empty set.
    val productListItemLength = 4
    return mutableSetOf<String>().apply {
        productListAsStr.chunked(productListItemLength).forEach(this::add)
    }
}

@ExperimentalStdlibApi
internal fun doesAidRecordApplicationTypeMatchPaymentType(aidApplicationType: String, paymentType: Int): Boolean {
    val recordApplicationTypeCredit = "01"
    val recordApplicationTypeDebit = "02"

    // Any payment type not listed here yields false, and shouldProductBeIgnoredInGcr then ignores
    // the product.
    return when(paymentType) {
        Option.VOUCHER.code, Option.DEBIT.code -> aidApplicationType == recordApplicationTypeDebit
        Option.CREDIT.code,
        Option.CREDIT_WITH_INSTALLMENTS.code -> aidApplicationType == recordApplicationTypeCredit

        else -> false
    }
}

@ExperimentalStdlibApi
internal fun doesAidMatchMasterCardNewDebit(aid: String): Boolean {
    val masterCardNewDebitAid = "A0000000041010D07612"
    val masterCardNewCreditAid = "A0000000041010D07613"
    val masterCardNewDebitAids = listOf(
        masterCardNewDebitAid,
        masterCardNewCreditAid
    )
    val matchesAid = { it: String -> it == aid }

    return masterCardNewDebitAids.any(matchesAid)
}

@ExperimentalStdlibApi
internal fun doesAidMatchMasterCardDefaultCredit(aid: String): Boolean {
    val masterCardDefaultCreditAid = "A0000000041010"

    return aid == masterCardDefaultCreditAid
}

@ExperimentalStdlibApi
internal fun doesProductSatisfyMasterCardNewDebitPriorityRule(
    productAid: String, prioritizeMasterCardNewDebit: Boolean
): Boolean {
    val aidMatchesMasterCardNewDebit = doesAidMatchMasterCardNewDebit(productAid)
    val aidMatchesMasterCardDefaultCredit = doesAidMatchMasterCardDefaultCredit(productAid)

    // AIDs that are in neither MasterCard list always pass the rule, whatever the flag says.
    val aidMatchesNeitherMasterCardProduct =
        !(aidMatchesMasterCardNewDebit || aidMatchesMasterCardDefaultCredit)

    // The flag decides which MasterCard list passes. With the flag true, "A0000000041010" gives
    // false || false, so the product fails the rule.
    val matchMasterCard =
        if(prioritizeMasterCardNewDebit) aidMatchesMasterCardNewDebit
        else aidMatchesMasterCardDefaultCredit

    return aidMatchesNeitherMasterCardProduct || matchMasterCard
}

@ExperimentalStdlibApi
internal fun shouldProductBeIgnoredInGcr(
    productAid: String,
    productApplicationType: String,
    paymentType: Int,
    prioritizeMasterCardNewDebit: Boolean
): Boolean {

    // Returns true when either check fails, and false only when both pass.
    return if (
        !doesAidRecordApplicationTypeMatchPaymentType(productApplicationType, paymentType)
    ) {
        true
    } else {
        if(
            !doesProductSatisfyMasterCardNewDebitPriorityRule(productAid, prioritizeMasterCardNewDebit)
        ) {
            true
        } else {
            false
        }
    }
}
