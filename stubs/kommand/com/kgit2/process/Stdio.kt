/*
 * Stand-in for the kommand library (com.kgit2.process): how a child's stream is connected.
 */
package com.kgit2.process

enum class Stdio {
    /** The child's stream is read by this process. */
    Pipe,
}
