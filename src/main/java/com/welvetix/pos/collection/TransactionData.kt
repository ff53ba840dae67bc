/*
 * Holds one payment transaction as read from its receipts or from storage: amount, payment type
 * and installments, card and brand details, authorization codes, seller and customer receipts and
 * the backend identifiers. Every field is nullable and defaults to null, so a transaction can be
 * built from whatever the source provides; transactionId can be replaced after parsing.
 */
package com.welvetix.pos.collection

data class TransactionData(
    var value: Int? = null,
    var paymentType: Int? = null,
    var installments: Int? = null,
    var status: String? = null,
    var brand: String? = null,
    var address: String? = null,
    var sellerName: String? = null,
    var acquiring: String? = null,
    var pan: String? = null,
    var autoCode: String? = null,
    var documentType: String? = null,
    var document: String? = null,
    var nsu: String? = null,
    var date: String? = null,
    var hour: String? = null,
    var cv: String? = null,
    var arqc: String? = null,
    var aid: String? = null,
    var sellerReceipt: String? = null,
    var customerReceipt: String? = null,
    var approvalMessage: String? = null,
    var aidLabel: String? = null,
    var transactionId: String? = null,
    var receiptId: String? = null,
    var pixId: String? = null,
    var cardFingerprint: String? = null
)
