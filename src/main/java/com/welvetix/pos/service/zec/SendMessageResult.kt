/*
 * Serializable send outcome holding the message ID, sequence number and MD5 digests; property
 * names are used directly as serialized keys.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResult(
    val MD5OfMessageAttributes: String,
    val MD5OfMessageBody: String,
    val MD5OfMessageSystemAttributes: String,
    val MessageId: String,
    val SequenceNumber: String
) : ApiResult()
