/*
 * Stand-in for the kommand library (com.kgit2.process): a started process and its piped stdout.
 */
package com.kgit2.process

class Child internal constructor(
    private val process: Process,
    val childStdout: ChildStdout?,
)

class ChildStdout internal constructor(private val process: Process) {
    /** Reads the child's output to its end, waits for the child to exit and returns the lines in order. */
    fun lines(): List<String> {
        val lines = process.inputStream.bufferedReader().use { it.readLines() }
        process.waitFor()
        return lines
    }
}
