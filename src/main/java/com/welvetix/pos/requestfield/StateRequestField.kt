/*
 * Carries a free-form state string from the builder into the Request. The getter reads the key the
 * setter writes.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

/**
 * This request field holds a state value for the request.
 */
interface StateRequestField<T> : Builder {

    /**
     * @param value the state value
     */
    @Suppress("UNCHECKED_CAST")
    fun state(value: String): T {
        fields[STATE_FIELD_REQUEST__VALUE] = value
        return this as T
    }

    companion object GETTER {
        @JvmStatic
        fun state(request: Request): String? {
            // The explicit String? type argument lets the null default pass as the fallback.
            return request.opt<String?>(STATE_FIELD_REQUEST__VALUE, null)
        }

        private const val STATE_FIELD_REQUEST__VALUE = "state"
    }
}
