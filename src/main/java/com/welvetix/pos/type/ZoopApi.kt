/*
 * Reports the library's own version, building a new Version on every read.
 */
package com.welvetix.pos.type

object ZoopApi {
    val version: Version
        get() = Version("5.0", "main", "")
}
