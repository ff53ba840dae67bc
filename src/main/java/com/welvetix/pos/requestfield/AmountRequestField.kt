/*
 * Puts an amount in a builder's fields and reads it from a request, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface AmountRequestField<T> : Builder {
    companion object GETTER {
        private const val AMOUNT_FIELD_REQUEST__VALUE = "amount"

        @JvmStatic
        fun amount(request: Request): Long? =
            request.opt<Long?>(AMOUNT_FIELD_REQUEST__VALUE, null)
    }

    /**
     * Writes the same key the getter reads; the result is the builder cast to T for chaining.
     */
    fun amount(value: Long): T =
        fields.put(AMOUNT_FIELD_REQUEST__VALUE, value).let { this as T }
}
