/*
 * Offers a substring that yields null instead of throwing on bad indices.
 */
package com.welvetix.pos.extension

internal fun String.substringOrNull(start: Int, end: Int): String? {
    return kotlin.runCatching { substring(start, end) }.getOrNull()
}
