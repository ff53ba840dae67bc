/*
 * Gathers the string keys for transaction entity fields as compile-time constants, so every query
 * and mapping uses one shared spelling.
 */
package com.welvetix.pos.service.report

object TransactionEntityColumns {
    const val ID = "id"
    const val AUTO_ID = "auto"
    const val ARQC_ID = "arqc"
    const val AID_ID = "aid"
    const val AID_LABEL_ID = "aidLabel"
    const val PAN_ID = "pan"
    /**
     * TRANSACTION_ID is "transactionId", a different key from ID's plain "id".
     */
    const val TRANSACTION_ID = "transactionId"
    const val VALUE_ID = "value"
    const val PAYMENT_TYPE_ID = "paymentType"
    const val INSTALLMENTS_ID = "installments"
    const val BRAND_ID = "brand"
    const val DATE_ID = "date"
    const val HOUR_ID = "hour"
    const val NSU_ID = "nsu"
    const val DOCUMENT_ID = "document"
    const val CV_ID = "cv"
    const val STATUS_ID = "status"
    const val DOCUMENT_TYPE_ID = "documentType"
    const val ACQUIRING_ID = "acquiring"
    const val ADDRESS_ID = "address"
    /**
     * Same key name as the serialNumber field that closeCurrentShift fills with the terminal.
     */
    const val SERIAL_NUMBER_ID = "serialNumber"
    /**
     * Cancellation date and hour are separate keys, like DATE_ID and HOUR_ID for the transaction.
     */
    const val CANCELED_DATE_ID = "canceledDate"
    const val CANCELED_HOUR_ID = "canceledHour"
    const val CUSTOMER_RECEIPT_ID = "customerReceipt"
    const val SELLER_RECEIPT_ID = "sellerReceipt"
    const val APPROVAL_MESSAGE_ID = "approvalMessage"
    const val SELLER_NAME_ID = "sellerName"
    const val RECEIPT_ID = "receiptId"
    const val PIX_ID = "pixId"
    const val CARD_FINGERPRINT_ID = "cardFingerprint"
}
