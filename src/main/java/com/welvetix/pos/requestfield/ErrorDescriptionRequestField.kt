/*
 * Stores an error description string on a builder and reads it from a request, with null as the
 * fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ErrorDescriptionRequestField<T> : Builder {
    companion object GETTER {
        private const val ERROR_DESCRIPTION_FIELD_REQUEST__VALUE = "error_description"

        @JvmStatic
        fun errorDescription(request: Request): String? =
            request.opt<String?>(ERROR_DESCRIPTION_FIELD_REQUEST__VALUE, null)
    }

    /**
     * Returns the builder cast to T so calls chain.
     */
    fun errorDescription(value: String): T =
        fields.put(ERROR_DESCRIPTION_FIELD_REQUEST__VALUE, value).let { this as T }
}
