/*
 * ZoopException subtype with four constructors that take an optional message and an optional
 * cause; the no-argument form uses "system communication fail".
 */
package com.welvetix.pos.exception

class ZoopSystemUnavailableException : ZoopException {
    constructor() : super("system communication fail")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
