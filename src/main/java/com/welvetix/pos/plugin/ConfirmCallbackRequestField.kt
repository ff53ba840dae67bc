/*
 * Lets a request builder store a dashboard confirmation callback under one fixed key, and lets
 * code holding the built Request read it back as a CallbackCallable.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

interface ConfirmCallbackRequestField<T> : Builder {

    @Suppress("UNCHECKED_CAST")
    fun confirmCallback(callback: Callback<DashboardConfirmationResponse>): T {
        fields.put(CALLBACK_REQUEST_FIELD__CALLBACK, callback)
        // The unchecked cast returns the builder itself for chaining, so T must be the
        // implementing builder type.
        return this as T
    }

    companion object GETTER {
        const val CALLBACK_REQUEST_FIELD__CALLBACK = "dashboard_activate_callback"

        @JvmStatic
        fun confirmCallback(request: Request): CallbackCallable? {
            // Gives null when the key was never set.
            return request.opt(CALLBACK_REQUEST_FIELD__CALLBACK, null)
        }
    }
}
