/*
 * Serializable ApiResult wrapping one SendMessageResponse, whose capitalised property name is also
 * its serialized key.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmTransactionResult (
        val SendMessageResponse: SendMessageResponse
) : ApiResult()
