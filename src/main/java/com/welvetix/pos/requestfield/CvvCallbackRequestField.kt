/*
 * Stores a callback that receives CvvInput and reads it from a request under one shared key.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.collection.CvvInput
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

internal interface CvvCallbackRequestField<T> : Builder {
    companion object GETTER {
        /**
         * Public, unlike most keys here, so other code can refer to the same key.
         */
        const val CVV_CALLBACK_REQUEST_FIELD__CALLBACK = "cvv_callback"

        @JvmStatic
        fun cvvCallback(request: Request): Callback<CvvInput>? =
            request.opt<Callback<CvvInput>?>(CVV_CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }
    fun cvvCallback(callback: Callback<CvvInput>): T =
        fields.put(CVV_CALLBACK_REQUEST_FIELD__CALLBACK, callback).let { this as T }
}
