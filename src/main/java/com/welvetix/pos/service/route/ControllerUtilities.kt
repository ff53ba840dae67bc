/*
 * Two static guard checks to run before a callback is invoked; each calls the given handler with a
 * fixed message when its condition holds and otherwise does nothing.
 */
package com.welvetix.pos.service.route

import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Timeout

class ControllerUtilities {
    companion object {
        /**
         * checks if the request that initiated the callback
         * has timed out and notifies the handler
         * if it has
         *
         * @param timeout the timeout to check against
         */
        fun checkTimeout(timeout: Timeout, handler: (String) -> Unit) {
            // Only a remaining time of exactly zero counts as timed out, so any other value leaves
            // the handler uncalled.
            if (timeout.remaining() == 0L)
                handler("because request was timed out the callback call will be ignored")
        }

        /**
         * checks if the dirty flag is set
         *
         * @param callback the callback that will be checked
         */
        fun checkCallback(callback: CallbackCallable, handler: (String) -> Unit) {
            if (callback.isDirty)
                handler("trying call a dirty callback")
        }
    }
}
