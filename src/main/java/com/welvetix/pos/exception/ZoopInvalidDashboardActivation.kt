/*
 * ZoopException subtype whose default message is "invalid marketplace"; the other constructors
 * forward the message and cause unchanged.
 */
package com.welvetix.pos.exception

internal class ZoopInvalidDashboardActivation : ZoopException {
	constructor() : super("invalid marketplace")
	constructor(message:String): super(message)
	constructor(innerException:Throwable) : super(innerException)
	constructor(innerException:Throwable, message:String) : super(innerException, message)
}
