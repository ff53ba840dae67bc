/*
 * Wraps one target class and one suspend action so that a (class, action) pair can be tested
 * against them by calling this object like a function.
 */
package com.welvetix.pos.service.zec.emv

import kotlin.reflect.KClass

/**
 * Matches a bound (class, action) pair against the captured class and action.
 */
internal class UnbindGroupPredicate(
    private val target: KClass<*>,
    private val action: suspend (Any) -> EMVCommand
) {
    operator fun invoke(binding: Pair<KClass<*>, suspend (Any) -> EMVCommand>): Boolean {
        return binding.first == target && binding.second == action
    }
}
