/*
 * Open parent of the attestation, debug, emulator, hook, root and tempered exceptions, with four
 * constructors that take an optional message and an optional cause.
 */
package com.welvetix.pos.exception

open class ZoopSecurityException : ZoopException {
    constructor() : super("occurred a behavior which disagree with security policies")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
