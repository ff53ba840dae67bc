/*
 * Stores a menu selection callback on a builder under a fixed key. The static getter reads that
 * key from a request as a CallbackCallable, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

interface MenuSelectionCallbackRequestField<T, TResponse> : Builder {
    companion object GETTER {
        const val MENU_SELECTION_CALLBACK_REQUEST_FIELD: String = "menu_selection_callback"

        @JvmStatic
        fun menuSelectionCallback(request: Request): CallbackCallable? {
            return request.opt<CallbackCallable?>(MENU_SELECTION_CALLBACK_REQUEST_FIELD, null)
        }
    }

    /**
     * Returns the builder as T so setter calls can chain.
     */
    fun menuSelectionCallback(callback: Callback<TResponse>): T {
        this.fields[MENU_SELECTION_CALLBACK_REQUEST_FIELD] = callback
        return this as T
    }
}
