/*
 * Stores a brand string in a builder's fields and reads it from a request, with null as the
 * fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface BrandRequestField<T> : Builder {
    companion object GETTER {
        private const val BRAND_FIELD_REQUEST__VALUE = "brand"

        @JvmStatic
        fun brand(request: Request): String? =
            request.opt<String?>(BRAND_FIELD_REQUEST__VALUE, null)
    }

    /**
     * Chains by returning the builder cast to T.
     */
    fun brand(value: String): T =
        fields.put(BRAND_FIELD_REQUEST__VALUE, value).let { this as T }
}
