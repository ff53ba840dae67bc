/*
 * Records an installment count on a builder and reads it back from a request as an Int, with null
 * passed as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface InstallmentsRequestField<T> : Builder {
    companion object GETTER {
        const val INSTALLMENTS_REQUEST_FIELD__AMOUNT: String = "installments"

        @JvmStatic
        fun installments(request: Request): Int? {
            return request.opt<Int?>(INSTALLMENTS_REQUEST_FIELD__AMOUNT, null)
        }
    }

    /**
     * No range check is made here, so zero or negative counts are stored as given.
     */
    fun installments(amount: Int): T {
        this.fields[INSTALLMENTS_REQUEST_FIELD__AMOUNT] = amount
        return this as T
    }
}
