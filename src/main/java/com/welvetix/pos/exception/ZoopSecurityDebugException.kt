/*
 * Security exception whose message defaults to "not allowed execute in debug mode";
 * ZoopSecurityException catches it.
 */
package com.welvetix.pos.exception

class ZoopSecurityDebugException(message: String = "not allowed execute in debug mode") : ZoopSecurityException(message)
