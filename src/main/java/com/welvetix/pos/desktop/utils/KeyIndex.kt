/*
 * Lists key slots by their string value, flagging 33 as default.
 */
package com.welvetix.pos.desktop.utils

enum class KeyIndex(val value: String, val isDefault: Boolean = false) {
    index33("33", true),
    index24("24")
}
