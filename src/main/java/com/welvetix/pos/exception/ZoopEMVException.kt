/*
 * Open ZoopException subtype, so it can be subclassed, whose default message is "emv zoop
 * exception"; the other constructors forward their arguments to the base.
 */
package com.welvetix.pos.exception

internal open class ZoopEMVException : ZoopException {
	constructor() : super("emv zoop exception")
	constructor(message:String): super(message)
	constructor(innerException:Throwable) : super(innerException)
	constructor(innerException:Throwable, message:String) : super(innerException, message)
}
