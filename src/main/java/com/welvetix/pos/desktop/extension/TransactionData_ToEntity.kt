/*
 * Maps a TransactionData into a TransactionEntity, copying most fields unchanged and setting a few
 * others from the arguments.
 */
package com.welvetix.pos.desktop.extension

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.service.report.formatDateToDb

/**
 * canceledDate and canceledHour are always null, date goes through formatDateToDb only when present, a non-null id
 * replaces the data's own transactionId, autoCode becomes auto, and terminal becomes
 * serialNumber.
 */
internal fun TransactionData.toEntity(terminal: String, id: String? = null) = run {
    TransactionEntity(
        value = value,
        paymentType = paymentType,
        installments = installments,
        documentType = documentType,
        brand = brand,
        acquiring = acquiring,
        pan = pan,
        auto = autoCode,
        address = address,
        document = document,
        nsu = nsu,
        sellerName = sellerName,
        date = date?.formatDateToDb(),
        hour = hour,
        cv = cv,
        arqc = arqc,
        aid = aid,
        status = status,
        customerReceipt = customerReceipt,
        sellerReceipt = sellerReceipt,
        approvalMessage = approvalMessage,
        aidLabel = aidLabel,
        transactionId = id ?: transactionId,
        serialNumber = terminal,
        canceledDate = null,
        canceledHour = null,
        receiptId = receiptId,
        pixId = pixId,
        cardFingerprint = cardFingerprint,
    )
}
