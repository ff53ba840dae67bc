/*
 * Security exception whose message defaults to "not allowed execute in root user";
 * ZoopSecurityException catches it.
 */
package com.welvetix.pos.exception

class ZoopSecurityRootException(message: String = "not allowed execute in root user") : ZoopSecurityException(message)
