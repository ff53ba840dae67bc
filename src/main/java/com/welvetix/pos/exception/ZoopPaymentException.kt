/*
 * Open base for every payment exception subtype here; each subtype calls the String constructor,
 * and the other constructors pass a cause, alone or with a message, on to ZoopException.
 */
package com.welvetix.pos.exception

open class ZoopPaymentException : ZoopException {
    constructor() : super("unknown zoop exception")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
