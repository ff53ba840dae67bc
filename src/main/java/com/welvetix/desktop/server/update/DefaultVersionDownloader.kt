/*
 * Downloads an update archive from a given URL into the update directory under one fixed file
 * name. A default HTTP client is created on first use unless one is set beforehand. Every download
 * targets the same path, and the result is reported as a Boolean rather than an exception.
 */
package com.welvetix.desktop.server.update

import com.welvetix.desktop.server.Paths
import com.welvetix.desktop.server.network.http.DefaultHttpClient
import com.welvetix.desktop.server.network.http.HttpClient
import io.ktor.http.Url
import okio.Path

internal class DefaultVersionDownloader : VersionDownloader {

    private var _httpClient: HttpClient? = null

    var httpClient: HttpClient
        get() {
            if (_httpClient == null) {
                _httpClient = DefaultHttpClient()
            }
            return _httpClient!!
        }
        set(value) {
            _httpClient = value
        }

    /**
     * Both values are read once when the downloader is created.
     */
    private val destinationDirectoryPath = Paths.updateDirectory
    private val versionArchiveName = defaultVersionArchiveName

    override suspend fun download(fromUrl: Url): Boolean {
        val destinationPath = getVersionArchivePath()
        println("Downloading to $destinationPath...")
        return try {
            val response = httpClient.download(fromUrl, destinationPath)
            // Reports true only when the client returned a response and that response succeeded; a
            // null response counts as failure.
            response?.succeeded == true
        } catch (ex: Exception) {
            println("Failed to download a version for the pinpad server. Reason: ${ex.message}")
            false
        }
    }

    private fun getVersionArchivePath(): Path {
        return destinationDirectoryPath.resolve(versionArchiveName)
    }

    companion object {
        private const val defaultVersionArchiveName = "pinpad-server-update-package.zip"
    }
}
