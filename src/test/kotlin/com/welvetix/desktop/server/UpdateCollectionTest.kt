/*
 * Runs checkAndCollectUpdates against a backend that StandIns starts with a release file offered
 * at a given version, then checks whether that file reached the update folder. Each test uses its
 * own port, and AfterTest stops the processes.
 */
package com.welvetix.desktop.server

import java.io.File
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

/** The update check that Main runs at start, against the backend stand-in offering a release. */
class UpdateCollectionTest {
    private val standIns = StandIns()
    private val key = "update-access-key"
    /**
     * 50,000 random bytes from a fixed seed, so the download can be compared byte for byte.
     */
    private val offered = File(standIns.work, "release.zip").apply { writeBytes(Random(7).nextBytes(50_000)) }
    /**
     * collectOffering deletes this file first, so a file left from an earlier run cannot decide
     * the outcome.
     */
    private val downloaded = Paths.updateDirectory.resolve("pinpad-server-update-package.zip").toFile()

    private fun collectOffering(port: Int, version: String) {
        standIns.backend(port, "--key", key, "--release", "$version=${offered.path}")
        // Sets the shared key and lambda endpoint to match the backend just started.
        ServerControl.db.setLatestAccessKey(key)
        Configuration.lambdaEndpoint = "https://localhost:$port"
        downloaded.delete()
        runBlocking { checkAndCollectUpdates() }
        // The request in the backend log shows that the check reached the backend whether or not
        // anything was downloaded.
        assertContains(standIns.log("backend"), "GET /zec-terminal-version/info")
    }

    @AfterTest
    fun stopStandIns() = standIns.stop()

    @Test
    fun `a newer version is downloaded into the update folder`() {
        collectOffering(18444, "3.8.0")
        assertContentEquals(offered.readBytes(), downloaded.readBytes())
    }

    @Test
    fun `a version that is not newer is not downloaded`() {
        collectOffering(18445, "3.7.4")
        assertFalse(downloaded.exists())
    }
}
