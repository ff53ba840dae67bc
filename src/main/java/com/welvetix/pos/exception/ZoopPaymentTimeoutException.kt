/*
 * Payment exception with four constructors that take an optional message and an optional cause;
 * the no-argument form uses "payment timeout".
 */
package com.welvetix.pos.exception

class ZoopPaymentTimeoutException : ZoopPaymentException {
    constructor() : super("payment timeout")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
