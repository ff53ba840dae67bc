/*
 * Stores an Option value on a builder under the key "option" and reads it back from a request,
 * with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request

interface OptionRequestField<T> : Builder {
    companion object GETTER {
        const val OPTION_REQUEST_FIELD__VALUE: String = "option"

        @JvmStatic
        fun option(request: Request): Option? {
            return request.opt<Option?>(OPTION_REQUEST_FIELD__VALUE, null)
        }
    }

    /**
     * Returns the builder as T for chaining.
     */
    fun option(value: Option): T {
        this.fields[OPTION_REQUEST_FIELD__VALUE] = value
        return this as T
    }
}
