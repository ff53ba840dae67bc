/*
 * Contract that turns an acquirer's numeric code into a throwable; its return type also permits
 * null.
 */
package com.welvetix.pos.exception

internal interface AcquirerExceptionFactory {
	fun code(value:Int):Throwable?
}
