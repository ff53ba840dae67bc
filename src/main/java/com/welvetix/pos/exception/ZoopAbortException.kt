/*
 * ZoopException subtype for aborts; the no-argument form uses the message "abort", and the other
 * constructors forward to the base unchanged.
 */
package com.welvetix.pos.exception

internal class ZoopAbortException : ZoopException {
	constructor() : super("abort")
	constructor(message:String): super(message)
	constructor(innerException:Throwable) : super(innerException)
	constructor(innerException:Throwable, message:String) : super(innerException, message)
}
