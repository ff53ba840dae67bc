/*
 * Records a message callback on a builder and reads it back from a request, with null as the
 * fallback. MessageData is the payload type of that callback, pairing a message type with its
 * text.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

interface MessageCallbackRequestField<T> : Builder {
    companion object GETTER {
        const val MESSAGE_CALLBACK_REQUEST_FIELD__CALLBACK: String = "message_callback"

        @JvmStatic
        fun messageCallback(request: Request): Callback<MessageData>? {
            return request.opt<Callback<MessageData>?>(MESSAGE_CALLBACK_REQUEST_FIELD__CALLBACK, null)
        }
    }

    fun messageCallback(callback: Callback<MessageData>): T {
        this.fields[MESSAGE_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        return this as T
    }

    /**
     * Carries one message: its ApplicationMessageHandler type and the text.
     */
    data class MessageData(
        val type: ApplicationMessageHandler.MessageType, val message: String
    )
}
