/*
 * Stores a display message string on a builder under the key "messageDisplay" and reads it from a
 * request, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface MessageDisplayRequestField<T> : Builder {
    companion object GETTER {
        private const val MESSAGE_DISPLAY_FIELD_REQUEST__VALUE = "messageDisplay"

        @JvmStatic
        fun messageDisplay(request: Request): String? {
            return request.opt<String?>(MESSAGE_DISPLAY_FIELD_REQUEST__VALUE, null)
        }
    }

    /**
     * Returns the builder as T so calls chain.
     */
    fun messageDisplay(message: String): T {
        this.fields[MESSAGE_DISPLAY_FIELD_REQUEST__VALUE] = message
        return this as T
    }
}
