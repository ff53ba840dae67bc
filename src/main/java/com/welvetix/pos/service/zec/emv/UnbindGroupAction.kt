/*
 * Adapts a suspend lambda with an Any? receiver into a one-argument suspend function by
 * delegation.
 */
package com.welvetix.pos.service.zec.emv

internal class UnbindGroupAction(
    private val action: suspend Any?.() -> Any?
) : suspend (Any?) -> Any? by action
