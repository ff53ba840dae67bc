/*
 * A mutable plugin set with lookup by exact runtime class, so subclasses do not match.
 */
package com.welvetix.pos

import com.welvetix.pos.plugin.Plugin
import kotlin.reflect.KClass

class PluginContainer : MutableSet<Plugin> by mutableSetOf() {
    fun find(klass: KClass<*>) = find { it::class == klass }
}
