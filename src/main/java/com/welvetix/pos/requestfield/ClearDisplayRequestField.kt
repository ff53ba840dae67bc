/*
 * Sets and reads a clear-display flag on a request.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ClearDisplayRequestField<T> : Builder {
    companion object GETTER {
        private const val CLEAR_DISPLAY_FIELD_REQUEST__VALUE = "clearDisplay"

        /**
         * With false as the fallback, unset requests read as not clearing the display.
         */
        @JvmStatic
        fun clearDisplay(request: Request): Boolean =
            request.opt(CLEAR_DISPLAY_FIELD_REQUEST__VALUE, false)
    }

    fun clearDisplay(clear: Boolean): T =
        fields.put(CLEAR_DISPLAY_FIELD_REQUEST__VALUE, clear).let { this as T }
}
