/*
 * Stores an activity class in a builder's fields and reads it back from a request.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request
import kotlin.reflect.KClass

interface ActivityRequestField<T> : Builder {
    companion object GETTER {
        private const val ACTIVITY_FIELD_REQUEST__VALUE = "activity"

        @JvmStatic
        fun activity(request: Request): KClass<*>? =
           request.opt<KClass<*>?>(ACTIVITY_FIELD_REQUEST__VALUE, null)
    }
    /**
     * Returns the builder cast to T so calls chain; the implementing builder must be a T.
     */
    fun activity(activity: KClass<*>): T =
        fields.put(ACTIVITY_FIELD_REQUEST__VALUE, activity).let { this as T }
}
