/*
 * Open ZoopException subtype with four constructors that take an optional message and an optional
 * cause; the no-argument form uses "request canceled".
 */
package com.welvetix.pos.exception

open class ZoopRequestCanceledException : ZoopException {
    constructor() : super("request canceled")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
