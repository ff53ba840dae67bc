/*
 * Reified shortcut that finds a plugin by type and casts it, yielding null when absent.
 */
@file:JvmName("PluginContainerKt")

package com.welvetix.pos

import com.welvetix.pos.plugin.Plugin

inline fun <reified T : Plugin> PluginContainer.find() = find(T::class) as T?
