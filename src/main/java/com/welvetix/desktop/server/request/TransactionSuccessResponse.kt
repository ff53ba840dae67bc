/*
 * Carries the outcome of a transaction as a kotlinx-serializable ResponseBody, with three required
 * strings plus optional payment, card and receipt details.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

/**
 * Only type, status and message must be given; every other property defaults to null, so callers
 * pass just the fields they have, and decoding input that lacks those keys still succeeds.
 */
@Serializable
data class TransactionSuccessResponse(
    val type: String,
    val status: String,
    val message: String,
    val value: Int? = null,
    val paymentType: Int? = null,
    val installments: Int? = null,
    val brand: String? = null,
    val address: String? = null,
    val sellerName: String? = null,
    val acquiring: String? = null,
    val pan: String? = null,
    val autoCode: String? = null,
    val documentType: String? = null,
    val document: String? = null,
    val nsu: String? = null,
    val date: String? = null,
    val hour: String? = null,
    val cv: String? = null,
    val arqc: String? = null,
    val aid: String? = null,
    val sellerReceipt: String? = null,
    val customerReceipt: String? = null,
    val approvalMessage: String? = null,
    val aidLabel: String? = null,
    val transactionId: String? = null,
    val receiptId: String? = null,
    val pixId: String? = null,
    val cardFingerprint: String? = null
) : ResponseBody
