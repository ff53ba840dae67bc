/*
 * Stores a description string on a builder and reads it from a request.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface DescriptionRequestField<T> : Builder {
    companion object GETTER {
        private const val DESCRIPTION_FIELD_REQUEST__VALUE = "description"

        @JvmStatic
        fun description(request: Request): String? =
            request.opt<String?>(DESCRIPTION_FIELD_REQUEST__VALUE, null)
    }

    /**
     * Writes the key the getter reads, then returns the builder cast to T.
     */
    fun description(value: String): T =
        fields.put(DESCRIPTION_FIELD_REQUEST__VALUE, value).let { this as T }
}
