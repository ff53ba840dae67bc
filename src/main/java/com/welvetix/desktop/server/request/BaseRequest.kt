/*
 * Abstract base of every request handler. It keeps the raw client message it was built from;
 * subclasses name their request type, run the request with execute, sending each reply through
 * sendData, and stop it with cancel.
 */
package com.welvetix.desktop.server.request

abstract class BaseRequest(val message: String) {
    abstract val requestType: RequestType

    abstract fun execute(sendData: (String) -> Unit)

    abstract fun cancel()
}
