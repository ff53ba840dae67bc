/*
 * Security exception whose message defaults to "hook"; a handler for ZoopSecurityException also
 * receives it.
 */
package com.welvetix.pos.exception

class ZoopSecurityHookException(message: String = "hook") : ZoopSecurityException(message)
