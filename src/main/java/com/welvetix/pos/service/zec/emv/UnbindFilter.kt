/*
 * Tests whether a class-to-action binding pair equals the stored target class and the stored
 * action, requiring both to match.
 */
package com.welvetix.pos.service.zec.emv

import kotlin.reflect.KClass

internal class UnbindFilter(
    private val target: KClass<*>,
    private val action: suspend (Any?) -> Any?
) : (Pair<KClass<*>, suspend Any?.() -> Any?>) -> Boolean {
    override fun invoke(couple: Pair<KClass<*>, suspend Any?.() -> Any?>): Boolean {
        return couple.first == target && couple.second == action
    }
}
