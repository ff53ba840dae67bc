/*
 * Stores a ReceiptType on a builder and reads it back from a request, with null as the fallback.
 * The key constant is private, so callers go through these two methods.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ReceiptTypeRequestField<T> : Builder {
    companion object GETTER {
        private const val RECEIPT_TYPE_FIELD_REQUEST__VALUE = "receiptType"

        @JvmStatic
        fun receiptType(request: Request): ReceiptType? {
            return request.opt<ReceiptType?>(RECEIPT_TYPE_FIELD_REQUEST__VALUE, null)
        }
    }

    /**
     * Returns the builder as T for chaining.
     */
    fun receiptType(receiptType: ReceiptType): T {
        this.fields[RECEIPT_TYPE_FIELD_REQUEST__VALUE] = receiptType
        return this as T
    }
}
