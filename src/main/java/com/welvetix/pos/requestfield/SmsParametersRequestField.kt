/*
 * Attaches an SmsParameters object to a request through the builder and retrieves it from the
 * Request. The setter stores the object under a private key, and the companion getter looks it up
 * under that same key.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.collection.SmsParameters
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

/**
 * This request field holds the SMS parameters of the request.
 */
interface SmsParametersRequestField<T> : Builder {

    /**
     * @param smsParameters request field for SMS Parameters
     */
    @Suppress("UNCHECKED_CAST")
    fun smsParameters(smsParameters: SmsParameters): T {
        fields[SMS_PARAMETERS_FIELD_REQUEST__VALUE] = smsParameters
        return this as T
    }

    companion object GETTER {
        @JvmStatic
        fun smsParameters(request: Request): SmsParameters? {
            // Returns null when no parameters were stored under the key.
            return request.opt(SMS_PARAMETERS_FIELD_REQUEST__VALUE, null)
        }

        private const val SMS_PARAMETERS_FIELD_REQUEST__VALUE = "smsParameters"
    }
}
