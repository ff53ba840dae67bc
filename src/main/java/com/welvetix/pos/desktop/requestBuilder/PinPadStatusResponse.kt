/*
 * Reports pin pad status as a single connected flag.
 */
package com.welvetix.pos.desktop.requestBuilder

data class PinPadStatusResponse(val isConnected: Boolean)
