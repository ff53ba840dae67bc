/*
 * Holds the callback through which a transaction to void is chosen. The builder stores a Callback
 * of UserSelection of VoidTransaction under a public key. The companion getter returns that
 * callback from a Request with the same generic type, so the caller can hand it a selection.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.collection.VoidTransaction
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

/**
 * This request field holds the callback used to select a transaction to void.
 *
 * @see VoidTransaction
 */
interface VoidTransactionCallbackRequestField<T> : Builder {

    /**
     * @param callback invoked with the user selection of the transaction to void
     * @return this request
     */
    @Suppress("UNCHECKED_CAST")
    fun voidTransactionCallback(callback: Callback<UserSelection<VoidTransaction>>): T {
        fields[VOID_TRANSACTION_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        return this as T
    }

    companion object GETTER {
        /**
         * Setter and getter both use this key, so changing it breaks the lookup for requests built
         * with the old value.
         */
        const val VOID_TRANSACTION_CALLBACK_REQUEST_FIELD__CALLBACK = "void_transaction_callback"

        @JvmStatic
        fun voidTransactionCallback(request: Request): Callback<UserSelection<VoidTransaction>>? {
            // Returns null if no void transaction callback was registered.
            return request.opt<Callback<UserSelection<VoidTransaction>>?>(VOID_TRANSACTION_CALLBACK_REQUEST_FIELD__CALLBACK, null)
        }
    }
}
