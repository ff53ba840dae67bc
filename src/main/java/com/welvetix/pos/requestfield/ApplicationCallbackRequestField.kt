/*
 * Stores an application-event callback in a builder's fields and reads it from a request under one
 * shared key.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.event.ApplicationEvent
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

interface ApplicationCallbackRequestField<T> : Builder {
    companion object GETTER {
        /**
         * Public, unlike most keys here, so code outside the interface can name it.
         */
        const val APPLICATION_CALLBACK_REQUEST_FIELD__CALLBACK = "application_callback"

        @JvmStatic
        fun applicationCallback(request: Request): CallbackCallable? =
            request.opt<CallbackCallable?>(APPLICATION_CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }
    /**
     * Stores the Callback as given; the getter asks for it as a CallbackCallable.
     */
    fun applicationCallback(callback: Callback<ApplicationEvent>): T =
        fields.put(APPLICATION_CALLBACK_REQUEST_FIELD__CALLBACK, callback).let { this as T }
}
