/*
 * ZoopException subtype whose default message is "capability exception"; the other constructors
 * pass their message or cause straight to the base.
 */
package com.welvetix.pos.exception

internal class ZoopCapabilityException : ZoopException {
	constructor() : super("capability exception")
	constructor(message:String): super(message)
	constructor(innerException:Throwable) : super(innerException)
	constructor(innerException:Throwable, message:String) : super(innerException, message)
}
