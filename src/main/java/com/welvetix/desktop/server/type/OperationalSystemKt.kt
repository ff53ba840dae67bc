/*
 * Detects the platform from the os.name system property by case-insensitive substring match. The
 * !! throws if that property is absent.
 */
@file:JvmName("OperationalSystemKt")

package com.welvetix.desktop.server.type

val os: OperationalSystem? get() {
    val osName = System.getProperty("os.name")!!
    return when {
      osName.contains("windows", true) -> OperationalSystem.WINDOWS
      // "unix" and "linux" both map to LINUX. Any name matching none of the checks gives UNKNOWN.
      osName.contains("unix", true) -> OperationalSystem.LINUX
      osName.contains("linux", true) -> OperationalSystem.LINUX
      osName.contains("mac", true) -> OperationalSystem.MACOS
      else -> OperationalSystem.UNKNOWN
    }
}
