/*
 * Result of processing an EMV command on a smart terminal: the output text the terminal answered,
 * which callers search for markers such as "53AC".
 */
package com.welvetix.pos.service.zec.emv

open class EMVCommandResult(val output: String = "") {
    fun contains(text: CharSequence) = output.contains(text)

    override fun toString() = output
}
