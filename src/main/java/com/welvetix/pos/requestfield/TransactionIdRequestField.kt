/*
 * Records a transaction identifier on the builder and exposes it on the Request. The setter writes
 * the id under a public key, and the companion getter reads that key back.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

/**
 * This request field holds a transaction identifier for the specified request.
 */
interface TransactionIdRequestField<T> : Builder {

    /**
     * @param id the transaction identifier
     */
    @Suppress("UNCHECKED_CAST")
    fun transactionId(id: String): T {
        fields[TRANSACTION_ID_REQUEST_FIELD__ID] = id
        return this as T
    }

    companion object GETTER {
        const val TRANSACTION_ID_REQUEST_FIELD__ID = "transaction_id"

        @JvmStatic
        fun transactionId(request: Request): String? {
            // Yields null when no identifier was set.
            return request.opt<String?>(TRANSACTION_ID_REQUEST_FIELD__ID, null)
        }
    }
}
