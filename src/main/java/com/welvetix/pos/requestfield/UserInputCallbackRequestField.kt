/*
 * Registers the callback used for user input prompts and lets request-handling code fetch it. The
 * setter accepts a Callback of UserInput and stores it under a public key. The companion getter
 * reads the same key but returns the stored value typed as CallbackCallable.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.collection.UserInput
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

/**
 * This request field holds the callback used for user input messages.
 * @see com.welvetix.pos.collection.UserInput
 */
interface UserInputCallbackRequestField<T> : Builder {

    /**
     * @param callback to be invoked for a <code>com.welvetix.pos.collection.UserInput</code> request.
     */
    @Suppress("UNCHECKED_CAST")
    fun userInputCallback(callback: Callback<UserInput>): T {
        fields[USER_INPUT_CALLBACK_REQUEST_FIELD] = callback
        return this as T
    }

    companion object GETTER {
        const val USER_INPUT_CALLBACK_REQUEST_FIELD = "user_input_callback"

        @JvmStatic
        fun userInputCallback(request: Request): CallbackCallable? {
            // Returns null when no user input callback was set on the request.
            return request.opt<CallbackCallable?>(USER_INPUT_CALLBACK_REQUEST_FIELD, null)
        }
    }
}
