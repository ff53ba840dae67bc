/*
 * Public ZoopTerminalException subtype that overrides message, defaulting it to "card reading
 * abort".
 */
package com.welvetix.pos.exception

class ZoopPaymentCardReadingAbortException(override val message: String = "card reading abort"): ZoopTerminalException(message)
