/*
 * Exposes Okio's local file system to shared code as HostFileSystem.
 */
package com.welvetix.pos.desktop.utils

import okio.FileSystem

val HostFileSystem: FileSystem = FileSystem.SYSTEM
