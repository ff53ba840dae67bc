/*
 * Downloads a version from the given URL and reports success as a Boolean.
 */
package com.welvetix.desktop.server.update

import io.ktor.http.Url

interface VersionDownloader {
    suspend fun download(fromUrl: Url): Boolean
}
