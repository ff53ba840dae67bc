/*
 * Puts a Long timeout on a request and reads it back as a nullable Long. The setter and the getter
 * use one shared key.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

/**
 * Specifies the timeout of the request.
 */
interface TimeoutRequestField<T> : Builder {

    /**
     * @param time request field for time out
     */
    @Suppress("UNCHECKED_CAST")
    fun timeout(time: Long): T {
        fields[TIMEOUT_REQUEST_FIELD__TIME] = time
        return this as T
    }

    companion object GETTER {
        @JvmStatic
        fun timeout(request: Request): Long? {
            return request.opt(TIMEOUT_REQUEST_FIELD__TIME, null)
        }

        /**
         * This key is public, unlike the route or state keys, so other code can read the timeout
         * entry directly.
         */
        const val TIMEOUT_REQUEST_FIELD__TIME = "timeout"
    }
}
