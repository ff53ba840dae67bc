/*
 * Sets and reads a card-was-inserted flag on a request.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface CardWasInsertedRequestField<T> : Builder {
    companion object GETTER {
        private const val CARD_WAS_INSERTED_FIELD_REQUEST = "cardWasInserted"

        /**
         * The fallback passed is false, so the getter returns false when the field was never set.
         */
        @JvmStatic
        fun cardWasInserted(request: Request): Boolean =
            request.opt(CARD_WAS_INSERTED_FIELD_REQUEST, false)
    }

    fun cardWasInserted(value: Boolean): T =
        fields.put(CARD_WAS_INSERTED_FIELD_REQUEST, value).let { this as T }
}
