/*
 * Resolves the data, log and update directories under the OS-specific writable base. Each getter
 * recomputes its path and tries to create it on every read. A failed creation is only printed, so
 * the path is returned even if it does not exist.
 */
package com.welvetix.desktop.server

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

object Paths {
    private val fileSystem = FileSystem.SYSTEM

    private val writableDirectory get() = getOsSpecificWritableDirectoryPath()

    val currentDirectory get() = ".".toPath()
    val dataDirectory get() = writableDirectory.resolve("data").ensureExists()
    val logFilesDirectory get() = writableDirectory.resolve("logs").ensureExists()
    val updateDirectory get() = writableDirectory.resolve("update").ensureExists()

    private fun Path.ensureExists() = also {
        try {
            // With mustCreate = false, an existing directory is not treated as an error.
            fileSystem.createDirectories(this, mustCreate = false)
        } catch (ex: Exception) {
            println("Failed to create the directory path $this. Reason: ${ex.message}")
        }
    }
}
