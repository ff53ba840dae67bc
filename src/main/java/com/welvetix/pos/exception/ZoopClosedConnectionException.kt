/*
 * ZoopException subtype thrown when the connection to the backend closes while a command waits for
 * its answer.
 */
package com.welvetix.pos.exception

class ZoopClosedConnectionException : ZoopException("connection closed")
