/*
 * Open ZoopException subtype for third-party library problems, with four constructors that take an
 * optional message and an optional cause.
 */
package com.welvetix.pos.exception

open class ZoopThirdPartyException : ZoopException {
    constructor() : super("there was a problem with third-party library")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
