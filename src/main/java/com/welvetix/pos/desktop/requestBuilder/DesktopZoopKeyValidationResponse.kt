/*
 * Carries the single result of a key validation: whether a key is present.
 */
package com.welvetix.pos.desktop.requestBuilder

data class DesktopZoopKeyValidationResponse(val hasKey: Boolean)
