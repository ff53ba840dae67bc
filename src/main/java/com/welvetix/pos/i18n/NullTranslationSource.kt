/*
 * Fallback source where no lookup misses: "title" gives "{title}".
 */
package com.welvetix.pos.i18n

class NullTranslationSource: TranslationSource {
    override fun get(name: String): String {
        return "{$name}"
    }
}
