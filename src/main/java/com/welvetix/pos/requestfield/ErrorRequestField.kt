/*
 * Stores an error string on a builder and reads it from a request, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ErrorRequestField<T> : Builder {
    companion object GETTER {
        private const val ERROR_FIELD_REQUEST__VALUE = "error"

        @JvmStatic
        fun error(request: Request): String? =
            request.opt<String?>(ERROR_FIELD_REQUEST__VALUE, null)
    }

    /**
     * Chains by returning the builder cast to T.
     */
    fun error(value: String): T =
        fields.put(ERROR_FIELD_REQUEST__VALUE, value).let { this as T }
}
