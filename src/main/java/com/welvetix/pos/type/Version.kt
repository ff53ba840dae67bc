/*
 * Holds a build version. Both matches calls need the regex to cover the whole name, so "5" fails
 * against "5.0".
 */
package com.welvetix.pos.type

import com.welvetix.pos.plugin.Plugin

import kotlin.text.Regex

class Version(val name: String, val branch: String, val commit: String) {
    override fun toString() = "$name [$branch:$commit]"
    fun matches(pattern: String) = Regex(pattern).matches(name)
    fun matches(target: Plugin.TargetApi) = Regex(target.toString()).matches(name)
}
