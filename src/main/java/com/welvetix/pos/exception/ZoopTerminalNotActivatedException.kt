/*
 * Terminal exception whose message defaults to "terminal not activated" and overrides the
 * inherited message property.
 */
package com.welvetix.pos.exception

class ZoopTerminalNotActivatedException(override val message: String = "terminal not activated") : ZoopTerminalException(message)
