package com.welvetix.desktop.server

import java.io.File
import java.net.Socket
import java.nio.file.Files
import kotlin.test.fail

/**
 * Starts the stand-ins of stubs/ as the README starts them; their logs go to [work], the backend's
 * certificate to one folder in the test run's working folder that every test class trusts.
 */
class StandIns {
    val work: File = Files.createTempDirectory(File("").absoluteFile.toPath(), "stand-ins").toFile()
    private val root = File(System.getProperty("basedir"))
    private val certs = File("stand-in-certs").absoluteFile
    private val processes = mutableListOf<Process>()

    fun start(name: String, script: String, vararg arguments: String) {
        processes += ProcessBuilder(listOf("python3", File(root, script).path) + arguments).redirectErrorStream(true)
            .redirectOutput(File(work, "$name.log")).start()
    }

    fun backend(port: Int, vararg arguments: String) {
        start("backend", "stubs/backend/backend.py", "--port", "$port", "--certs", certs.path, *arguments)
        waitFor("backend stand-in") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        System.setProperty("javax.net.ssl.trustStore", File(certs, "truststore.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    fun log(name: String) = File(work, "$name.log").readText()

    fun waitFor(what: String, ready: () -> Boolean) {
        repeat(300) { if (ready()) return; Thread.sleep(100) }
        fail("$what did not start; see ${work.absolutePath}")
    }

    fun stop() = processes.forEach { it.destroy() }
}
