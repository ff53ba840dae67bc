/*
 * Base chain link; a handle implementation must call next to continue, otherwise processing stops
 * there.
 */
package com.welvetix.pos.service.chain

abstract class Middleware() {

    private var next: Middleware? = null

    fun setNext(next: Middleware?) {
        this.next = next
    }

    abstract suspend fun handle(context: MiddlewareContext)

    suspend fun next(context: MiddlewareContext) { next?.handle(context) }
}
