/*
 * Runs one update pass: it asks the checker for a newer version, then passes that version's
 * download URL to the downloader. The downloader's result is returned, or false if there is
 * nothing to download. Each collaborator can be replaced through its setter; otherwise a default
 * is built on first read and cached.
 */
package com.welvetix.desktop.server.update

import io.ktor.http.Url

class UpdateCollector {

    /**
     * The checker is read once here, so check and getNewVersionInfo go to the same instance.
     */
    var newerVersionChecker: NewerVersionChecker
        get() = _newerVersionChecker ?: DefaultNewerVersionChecker().also { _newerVersionChecker = it }
        set(value) { _newerVersionChecker = value }

    private var _newerVersionChecker: NewerVersionChecker? = null

    var versionDownloader: VersionDownloader
        get() = _versionDownloader ?: DefaultVersionDownloader().also { _versionDownloader = it }
        set(value) { _versionDownloader = value }

    private var _versionDownloader: VersionDownloader? = null

    suspend fun collect(): Boolean {
        // Returns false without downloading when check is false or the info is null.
        val downloadUrl = getNewVersionDownloadUrl() ?: return false
        return downloadNewVersion(downloadUrl)
    }

    private suspend fun getNewVersionDownloadUrl(): Url? {
        val checker = newerVersionChecker
        return if (checker.check()) {
            checker.getNewVersionInfo()?.downloadUrl
        } else null
    }

    private suspend fun downloadNewVersion(fromUrl: Url): Boolean {
        return versionDownloader.download(fromUrl)
    }
}
