/*
 * Builder mixin that stores a token-activation callback in the builder's fields under a fixed key.
 * A static getter reads the entry back from a built request under the same key and returns it as a
 * nullable callable.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface TokenCallbackRequestField<T> : Builder {
    companion object GETTER {
        const val CALLBACK_REQUEST_FIELD__CALLBACK = "dashboard_activate_token_callback"

        @JvmStatic
        fun tokenCallback(request: Request): CallbackCallable? {
            return request.opt<CallbackCallable?>(CALLBACK_REQUEST_FIELD__CALLBACK, null)
        }
    }

    /**
     * A second call overwrites the first callback under that key; returns this cast to T for
     * chaining, so T must be the implementing builder's type.
     */
    fun tokenCallback(callback: Callback<DashboardTokenResponse>): T {
        fields[CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
