/*
 * Stores a Currency value on a builder and reads it back from a request.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Currency
import com.welvetix.pos.type.Request

interface CurrencyRequestField<T> : Builder {
    companion object GETTER {
        private const val CURRENCY_FIELD_REQUEST__VALUE = "currency"

        /**
         * Null is the fallback, so callers must handle a missing currency.
         */
        @JvmStatic
        fun currency(request: Request): Currency? =
            request.opt<Currency?>(CURRENCY_FIELD_REQUEST__VALUE, null)
    }
    fun currency(currency: Currency): T =
        fields.put(CURRENCY_FIELD_REQUEST__VALUE, currency).let { this as T }
}
