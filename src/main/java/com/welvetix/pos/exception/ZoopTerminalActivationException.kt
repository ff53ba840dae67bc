/*
 * Open terminal exception with default message "terminal activation";
 * ZoopTerminalActivationForbiddenException does not extend it.
 */
package com.welvetix.pos.exception

open class ZoopTerminalActivationException(override val message: String = "terminal activation") : ZoopTerminalException(message)
