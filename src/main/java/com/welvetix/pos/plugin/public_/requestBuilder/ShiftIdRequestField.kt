/*
 * Stores an optional shift id and reads it back, wrapping it in Data so that a null id is kept as
 * a value.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ShiftIdRequestField<T> : Builder {
    fun shiftId(value: Int?): T {
        fields[SHIFT_ID_REQUEST_FIELD] = Data(value)
        return this as T
    }

    companion object GETTER {
        const val SHIFT_ID_REQUEST_FIELD = "shiftId"

        /**
         * Anything other than a Data casts to null here, so that result reads the same as
         * shiftId(null).
         */
        @JvmStatic
        fun shiftId(request: Request): Int? =
            (request.opt<Any?>(SHIFT_ID_REQUEST_FIELD, null) as? Data)?.id
    }
}
