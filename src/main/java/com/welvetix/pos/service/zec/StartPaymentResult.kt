/*
 * Carries the details of a started payment as a serializable ApiResult subtype.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * All ten properties are non-null Strings without defaults, so decoding fails when any one is
 * missing.
 */
@Serializable
data class StartPaymentResult(
    val transactionId: String,
    val terminalTransactionId: String,
    val referenceId: String,
    val payment_id: String,
    val creation_date_time: String,
    val expiration_date_time: String,
    val redirect_url: String,
    val nameCreditor: String,
    val cpfCnpj: String,
    val qrCode: String
) : ApiResult()
