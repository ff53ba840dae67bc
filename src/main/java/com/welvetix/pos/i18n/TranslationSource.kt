/*
 * Lookup contract from field name to text; null means no value.
 */
package com.welvetix.pos.i18n

/**
 * The translation source is the origin of fields' values.
 * */
interface TranslationSource {
    operator fun get(name: String): String?
}
