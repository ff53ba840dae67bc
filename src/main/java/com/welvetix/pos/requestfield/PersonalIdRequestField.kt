/*
 * Records a personal id string on a builder under "personal_id" and reads it from a request. No
 * format check is made on the value.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface PersonalIdRequestField<T> : Builder {
    companion object GETTER {
        const val PERSONAL_ID_REQUEST_FIELD__ID: String = "personal_id"

        @JvmStatic
        fun personalId(request: Request): String? {
            return request.opt<String?>(PERSONAL_ID_REQUEST_FIELD__ID, null)
        }
    }

    fun personalId(value: String): T {
        this.fields[PERSONAL_ID_REQUEST_FIELD__ID] = value
        return this as T
    }
}
