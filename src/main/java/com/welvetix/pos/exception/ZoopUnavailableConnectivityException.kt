/*
 * ZoopException subtype with four constructors that take an optional message and an optional
 * cause; the no-argument form uses "connectivity unavailable".
 */
package com.welvetix.pos.exception

class ZoopUnavailableConnectivityException : ZoopException {
    constructor() : super("connectivity unavailable")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
