/*
 * Signals an expired activation token as a ZoopException; the no-argument form uses the message
 * "activation token expired".
 */
package com.welvetix.pos.plugin.exception

import com.welvetix.pos.exception.ZoopException

class ActivationTokenExpiredException : ZoopException {
    constructor() : super("activation token expired")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
