/*
 * Security exception whose message defaults to "tempered"; a handler for ZoopSecurityException
 * also receives it.
 */
package com.welvetix.pos.exception

class ZoopSecurityTemperedException(message: String = "tempered") : ZoopSecurityException(message)
