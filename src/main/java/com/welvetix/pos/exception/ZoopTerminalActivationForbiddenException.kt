/*
 * Extends ZoopTerminalException directly, so catching ZoopTerminalActivationException misses it;
 * default message "terminal activation forbidden".
 */
package com.welvetix.pos.exception

class ZoopTerminalActivationForbiddenException(override val message: String = "terminal activation forbidden") : ZoopTerminalException(message)
