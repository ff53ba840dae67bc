/*
 * Chooses the per-user writable base directory: the APPDATA folder plus "Pinpad Server" on
 * Windows, or ".pinpad_server" under the user's home on Linux and macOS. An unset or empty value,
 * a thrown exception or an unknown OS gives null, and the code then falls back to the relative
 * current directory.
 */
@file:JvmName("PathsKt")

package com.welvetix.desktop.server

import com.welvetix.desktop.server.type.OperationalSystem
import com.welvetix.desktop.server.type.os

import okio.Path
import okio.Path.Companion.toPath

fun getOsSpecificWritableDirectoryPath(): Path = when (os) {
    OperationalSystem.WINDOWS -> getWindowsWritableDirectoryPath()
    OperationalSystem.LINUX, OperationalSystem.MACOS -> getUnixLikeWritableDirectoryPath()
    else -> null
} ?: kotlin.run {
    println("Defaulting writable directory to the current one.")
    Paths.currentDirectory
}

private fun getWindowsWritableDirectoryPath() =
    try {
        // Mapping an empty APPDATA to null makes it count as unset rather than resolving to a
        // relative path.
        System.getenv("APPDATA")?.ifEmpty { null }?.toPath()?.resolve("Pinpad Server")
    } catch (ex: Exception) {
        println("Failed to get the path to the AppData folder for the current user. Reason: ${ex.message}")
        null
    }

private fun getUnixLikeWritableDirectoryPath() =
    try {
        System.getProperty("user.home")?.ifEmpty { null }?.toPath()?.resolve(".pinpad_server")
    } catch (ex: Exception) {
        println("Failed to get the path to the current user's home. Reason: ${ex.message}")
        null
    }
