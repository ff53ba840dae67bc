/*
 * Builder mixin that stores a dashboard-theme callback in the builder's fields under a fixed key.
 * A static getter reads the entry back from a built request under that same key and returns it as
 * a nullable callable.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface ThemeCallbackRequestField<T> : Builder {

    companion object GETTER {
        const val CALLBACK_REQUEST_FIELD__CALLBACK = "dashboard_theme_callback"

        @JvmStatic
        fun themeCallback(request: Request): CallbackCallable? {
            return request.opt<CallbackCallable?>(CALLBACK_REQUEST_FIELD__CALLBACK, null)
        }
    }

    /**
     * Setting it again replaces the earlier callback under that key; returns this cast to T so
     * calls chain, so T should be the implementing builder's own type.
     */
    fun themeCallback(callback: Callback<DashboardThemeResponse>): T {
        fields[CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
