/*
 * Lets a builder store an id token string under a fixed key in its fields map. The static getter
 * reads that key from a request, falling back to null.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface IdTokenRequestField<T> : Builder {
    companion object GETTER {
        private const val ID_TOKEN_FIELD_REQUEST__VALUE = "id_token"

        @JvmStatic
        fun idToken(request: Request): String? {
            return request.opt<String?>(ID_TOKEN_FIELD_REQUEST__VALUE, null)
        }
    }

    fun idToken(value: String): T {
        this.fields[ID_TOKEN_FIELD_REQUEST__VALUE] = value
        // Returns the builder cast to T so setter calls chain.
        return this as T
    }
}
