/*
 * ZoopException subtype whose default message is "connection fail"; the other constructors forward
 * the message and cause to the base unchanged.
 */
package com.welvetix.pos.exception

internal class ZoopNetworkException : ZoopException {
	constructor() : super("connection fail")
	constructor(message:String): super(message)
	constructor(innerException:Throwable) : super(innerException)
	constructor(innerException:Throwable, message:String) : super(innerException, message)
}
