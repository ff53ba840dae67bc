/*
 * Provides the JVM context that the SDK is initialized with.
 */
package com.welvetix.desktop.server.request

import com.welvetix.pos.type.Context
import com.welvetix.pos.type.JvmContext

val initialContext: Context = JvmContext
