/*
 * Stores a response callback typed by TResponse and reads it back from a request.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

/**
 * T is the builder type returned for chaining; TResponse only types the callback passed in.
 */
interface CallbackRequestField<T, TResponse> : Builder {
    companion object GETTER {
        const val CALLBACK_REQUEST_FIELD__CALLBACK = "callback"

        @JvmStatic
        fun callback(request: Request): CallbackCallable? =
            request.opt<CallbackCallable?>(CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }
    fun callback(callback: Callback<TResponse>): T =
        fields.put(CALLBACK_REQUEST_FIELD__CALLBACK, callback).let { this as T }
}
