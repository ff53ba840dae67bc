/*
 * Holds one stored POS transaction as an immutable data class, so two records are equal only when
 * every field, id included, matches.
 */
package com.welvetix.pos.service.datastore.storage

/**
 * Only id is required and every other field may be null, so readers must handle absent values;
 * date and hour, and canceledDate and canceledHour, are separate strings.
 */
data class PosTransaction(
    val id: Long,
    val value_: Long?,
    val paymentType: Long?,
    val installments: Long?,
    val documentType: String?,
    val brand: String?,
    val acquiring: String?,
    val pan: String?,
    val auto: String?,
    val address: String?,
    val document: String?,
    val nsu: String?,
    val sellerName: String?,
    val date: String?,
    val hour: String?,
    val cv: String?,
    val arqc: String?,
    val aid: String?,
    val status: String?,
    val customerReceipt: String?,
    val sellerReceipt: String?,
    val approvalMessage: String?,
    val aidLabel: String?,
    val transactionId: String?,
    val serialNumber: String?,
    val canceledDate: String?,
    val canceledHour: String?,
    val receiptId: String?,
    val pixId: String?,
    val cardFingerprint: String?,
)
