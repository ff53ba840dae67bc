/*
 * Stores an error URI as a plain string and reads it from a request.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ErrorUriRequestField<T> : Builder {
    companion object GETTER {
        private const val ERROR_URI_FIELD_REQUEST__VALUE = "error_uri"

        /**
         * Null is the fallback; the value is a String and is not parsed as a URI.
         */
        @JvmStatic
        fun errorUri(request: Request): String? =
            request.opt<String?>(ERROR_URI_FIELD_REQUEST__VALUE, null)
    }

    fun errorUri(value: String): T =
        fields.put(ERROR_URI_FIELD_REQUEST__VALUE, value).let { this as T }
}
