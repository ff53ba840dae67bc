/*
 * UpdateCollector calls check first and reads the info only when check returns true.
 */
package com.welvetix.desktop.server.update

interface NewerVersionChecker {
    suspend fun check(): Boolean
    fun getNewVersionInfo(): NewVersionInfo?
}
