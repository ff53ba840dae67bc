/*
 * Declares the contract for adding middleware to a request-processing chain.
 */
package com.welvetix.pos.service.chain

import com.welvetix.pos.service.Service

internal interface ChainService : Service {
    fun use(middleware: Middleware)
}
