/*
 * Base of these exceptions and a subclass of Exception; the two-argument constructor takes the
 * cause first but passes the message first to Exception.
 */
package com.welvetix.pos.exception

open class ZoopException : Exception {
	constructor() : super("unknown zoop exception")
	constructor(message:String): super(message)
	constructor(innerException:Throwable) : super(innerException)
	constructor(innerException: Throwable, message:String) : super(message, innerException)
}
