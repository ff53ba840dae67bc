/*
 * Adds a receiver-style shortcut for formatting a pattern string with arguments.
 */
package com.welvetix.pos.extension

internal fun String.format(vararg args: Any): String {
    return String.format(this, *args)
}
