/*
 * Holds a newer version's number and the URL to download it from.
 */
package com.welvetix.desktop.server.update

import io.ktor.http.Url

data class NewVersionInfo(
    val versionNumber: String,
    val downloadUrl: Url
)
