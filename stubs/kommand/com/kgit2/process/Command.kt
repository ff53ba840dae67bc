/*
 * Stand-in for the kommand library (com.kgit2.process): builds a command line and starts it as an
 * operating-system process through java.lang.ProcessBuilder, so the command really runs.
 */
package com.kgit2.process

class Command(private val command: String) {
    private val arguments = mutableListOf<String>()
    private var stdout: Stdio? = null

    fun args(vararg args: String): Command {
        arguments += args
        return this
    }

    fun stdout(stdio: Stdio): Command {
        stdout = stdio
        return this
    }

    /** Starts the process; without a piped stdout the child writes to this process's console. */
    fun spawn(): Child {
        val builder = ProcessBuilder(listOf(command) + arguments)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .redirectInput(ProcessBuilder.Redirect.INHERIT)
        if (stdout != Stdio.Pipe) builder.redirectOutput(ProcessBuilder.Redirect.INHERIT)
        val process = builder.start()
        return Child(process, if (stdout == Stdio.Pipe) ChildStdout(process) else null)
    }
}
