/*
 * Security exception whose message defaults to "not allowed execute in emulator";
 * ZoopSecurityException catches it.
 */
package com.welvetix.pos.exception

class ZoopSecurityEmulatorException(message: String = "not allowed execute in emulator") : ZoopSecurityException(message)
