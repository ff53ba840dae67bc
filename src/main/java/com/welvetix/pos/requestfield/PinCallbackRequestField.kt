/*
 * Records a PIN callback on a builder and reads it back from a request, with null as the fallback.
 * PinData is the callback's payload, wrapping one terminal PIN event type.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

interface PinCallbackRequestField<T> : Builder {
    companion object GETTER {
        const val PIN_CALLBACK_REQUEST_FIELD__CALLBACK: String = "pin_callback"

        @JvmStatic
        fun pinCallback(request: Request): Callback<PinData>? {
            return request.opt<Callback<PinData>?>(PIN_CALLBACK_REQUEST_FIELD__CALLBACK, null)
        }
    }

    /**
     * Returns the builder as T so calls chain.
     */
    fun pinCallback(callback: Callback<PinData>): T {
        this.fields[PIN_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        return this as T
    }

    data class PinData(
        val type: Terminal.PinEventHandler.EventType
    )
}
