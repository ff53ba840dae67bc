/*
 * Holds named request fields together with a cancel flag. The nested token reads that flag through
 * its back reference, so work that has the token can call checkpoint to abort once cancel has been
 * called on the request.
 */
package com.welvetix.pos.type

import com.welvetix.pos.exception.ZoopRequestCanceledException
import com.welvetix.pos.utils.AtomicBoolean

class Request(private val fields: Map<String, Any> = emptyMap()) {
    /**
     * cancel only ever sets this flag to true and nothing clears it, so a cancelled request stays
     * cancelled.
     */
    private val cancelFlag = AtomicBoolean(false)

    /**
     * The token keeps a reference to this request rather than a copy of the flag, so it sees a
     * cancel made at any later time.
     */
    val cancellationToken: CancellationToken = CancellationToken(this)
    val isCancelRequested: Boolean
        get() = cancelFlag.get()

    fun has(name: String): Boolean {
        return fields.containsKey(name)
    }

    /**
     * Throws NullPointerException when the name is absent. The cast to T is unchecked, so a wrong
     * T fails only where the caller uses the value.
     */
    fun <T> get(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return fields[name]!! as T
    }

    /**
     * Returns defaultValue when the key is absent. A present key is read through get, including its unchecked
     * cast.
     */
    fun <T> opt(name: String, defaultValue: T): T {
        return if (has(name)) get(name) else defaultValue
    }

    fun dump(): String {
        return "$fields"
    }

    override fun toString(): String {
        return dump()
    }

    fun cancel() {
        cancelFlag.set(true)
    }

    class CancellationToken(private val request: Request) {
        val isCancelRequested: Boolean
            get() = request.isCancelRequested
        val inProgress: Boolean
            get() = !isCancelRequested

        /**
         * When cancelled, throws the exception the lambda returns. If the lambda returns null,
         * which is the default, it throws ZoopRequestCanceledException instead. When not
         * cancelled, it does nothing.
         */
        inline fun checkpoint(exception: () -> Throwable? = { null }) {
            if (!inProgress) {
                throw exception() ?: ZoopRequestCanceledException()
            }
        }
    }
}
