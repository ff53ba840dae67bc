/*
 * Turns a "NAME:VERSION" key into the id under which EMVCommandLookUpTable caches command classes,
 * using the table's own calculateId. A key without a version, or with one that is not a number,
 * is solved as version 0.
 */
package com.welvetix.pos.service.zec.emv

internal class CommandMapper {
    fun solve(key: String): Int {
        val name = key.substringBefore(':')
        val version = key.substringAfter(':', "0").toIntOrNull() ?: 0
        return EMVCommandLookUpTable.calculateId(name, version)
    }
}
