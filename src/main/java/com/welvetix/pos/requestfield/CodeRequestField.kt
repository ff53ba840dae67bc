/*
 * Stores a code string on a builder and reads it from a request, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface CodeRequestField<T> : Builder {
    companion object GETTER {
        private const val CODE_FIELD_REQUEST__VALUE = "code"

        @JvmStatic
        fun code(request: Request): String? =
            request.opt<String?>(CODE_FIELD_REQUEST__VALUE, null)
    }

    /**
     * Returns the builder cast to T so calls can chain.
     */
    fun code(value: String): T =
        fields.put(CODE_FIELD_REQUEST__VALUE, value).let { this as T }
}
