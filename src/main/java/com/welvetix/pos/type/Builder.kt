/*
 * Exposes a builder's collected fields as a map keyed by String.
 */
package com.welvetix.pos.type

interface Builder {
    val fields: MutableMap<String, Any>
}
