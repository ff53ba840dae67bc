/*
 * Platform names, each paired with a display string.
 */
package com.welvetix.desktop.server.type

enum class OperationalSystem(val osName: String) {
  WINDOWS("Windows"),
  LINUX("Linux"),
  MACOS("MacOS"),
  UNKNOWN("UNKNOWN"),
}
