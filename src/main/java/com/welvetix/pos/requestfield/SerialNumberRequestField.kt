/*
 * Stores the serial number to use for a transaction on the builder's fields and reads it back from
 * a Request. The setter and the companion getter share the private key below.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

/**
 * This field indicates which serial number to use for transaction.
 */
interface SerialNumberRequestField<T> : Builder {

    /**
     * @param value
     * indicates which serial number to use for transaction.
     */
    @Suppress("UNCHECKED_CAST")
    fun serialNumber(value: String): T {
        fields[SERIAL_NUMBER_FIELD_REQUEST] = value
        return this as T
    }

    companion object GETTER {

        /**
         * @return the serial number set on the request, or an empty string if none is set
         */
        @JvmStatic
        fun serialNumber(request: Request): String {
            // Absence maps to an empty string, so callers cannot tell an unset serial number from
            // one set to an empty value.
            return request.opt(SERIAL_NUMBER_FIELD_REQUEST, "")
        }

        private const val SERIAL_NUMBER_FIELD_REQUEST = "serialNumber"
    }
}
