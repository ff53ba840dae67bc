/*
 * Open parent of the activation, activation-forbidden, not-activated and timeout terminal
 * exceptions, with four constructors that take an optional message and an optional cause.
 */
package com.welvetix.pos.exception

open class ZoopTerminalException : ZoopException {
    constructor() : super("unknown zoop exception")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
