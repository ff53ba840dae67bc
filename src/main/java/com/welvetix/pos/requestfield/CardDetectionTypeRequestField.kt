/*
 * Sets and reads a card detection type, one of two enum values, on a request.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface CardDetectionTypeRequestField<T> : Builder {
    enum class CardDetectionType { INSERTED, REMOVED }

    companion object GETTER {
        private const val CARD_DETECTION_TYPE_REQUEST_FIELD = "card_detection_type"

        /**
         * INSERTED is passed as the fallback, so a request without this field reads as INSERTED.
         */
        @JvmStatic
        fun cardDetectionType(request: Request): CardDetectionType =
            request.opt(CARD_DETECTION_TYPE_REQUEST_FIELD, CardDetectionType.INSERTED)
    }

    fun cardDetectionType(value: CardDetectionType): T =
        fields.put(CARD_DETECTION_TYPE_REQUEST_FIELD, value).let { this as T }
}
