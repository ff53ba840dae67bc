/*
 * Records a reference id string on a builder under "reference_id" and reads it back from a
 * request, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ReferenceIdRequestField<T> : Builder {
    companion object GETTER {
        const val REFERENCE_ID_REQUEST_FIELD__ID: String = "reference_id"

        @JvmStatic
        fun referenceId(request: Request): String? {
            return request.opt<String?>(REFERENCE_ID_REQUEST_FIELD__ID, null)
        }
    }

    /**
     * Returns the builder as T for chaining.
     */
    fun referenceId(id: String): T {
        this.fields[REFERENCE_ID_REQUEST_FIELD__ID] = id
        return this as T
    }
}
