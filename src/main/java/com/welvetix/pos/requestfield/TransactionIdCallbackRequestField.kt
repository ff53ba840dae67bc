/*
 * Lets the host register a callback that receives a transaction id wrapped in transactionIdData.
 * The setter stores the callback in the builder's fields under a public key, and the companion
 * getter returns it from a Request for whichever code later delivers the id.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

/**
 * This callback field is used by the host application in order to receive the transactionId of
 * the request.
 */
interface TransactionIdCallbackRequestField<T> : Builder {

    /**
     * @param callback invoked with the transaction id data
     */
    @Suppress("UNCHECKED_CAST")
    fun transactionIdCallback(callback: Callback<transactionIdData>): T {
        fields[TRANSACTIONID_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        return  this as T
    }

    /**
     * Wraps the id string so the callback receives one typed value.
     */
    data class transactionIdData(
        val data: String
    )


    companion object GETTER {
        const val TRANSACTIONID_CALLBACK_REQUEST_FIELD__CALLBACK = "transactionId_CallBack"

        @JvmStatic
        fun transactionIdCallback(request: Request): Callback<transactionIdData>? {
            // Returns null when no callback was registered, so the caller must check before
            // invoking it.
            return request.opt<Callback<transactionIdData>?>(TRANSACTIONID_CALLBACK_REQUEST_FIELD__CALLBACK, null)
        }
    }
}
