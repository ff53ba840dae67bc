/*
 * Blocks the calling thread until the suspend block finishes, returning its result.
 */
package com.welvetix.pos.desktop.utils

fun <T> runBlocking(statement: suspend () -> T): T {
    return kotlinx.coroutines.runBlocking { statement() }
}
