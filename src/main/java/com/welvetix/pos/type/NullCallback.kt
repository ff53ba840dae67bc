/*
 * Callback whose success and failure handlers both do nothing, for callers needing no result.
 */
package com.welvetix.pos.type

class NullCallback<T> : Callback<T>() {
    override fun onSuccess(response: T) {}
    override fun onFail(error: Throwable) {}
}
