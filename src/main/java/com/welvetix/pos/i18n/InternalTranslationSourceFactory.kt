/*
 * Parses XML from the given stream into a name-to-text map of its "string" elements and serves
 * lookups from it. The map sits behind a soft reference, so the garbage collector may drop it
 * under memory pressure, and the next lookup parses again.
 */
package com.welvetix.pos.i18n

import java.io.InputStream
import java.lang.ref.SoftReference
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class InternalTranslationSourceFactory(
    private val source: InputStream,
) : TranslationSource {
    /**
     * Stays null until a parse yields at least one entry, and becomes cleared again whenever the
     * garbage collector reclaims the map.
     */
    private var fields: SoftReference<HashMap<String, String>>? = null
    /**
     * The stream can be read only once, so its bytes are kept for every later parse.
     */
    private val sourceBytes by lazy { source.readBytes() }

    override fun get(name: String): String? {
        ensureFieldsAlive()

        return fields?.get()?.get(name)
    }

    private fun ensureFieldsAlive() {
        // Covers both the never-loaded case and the collected case.
        if (fields?.get() == null) {
            loadFields()
        }
    }

    private fun loadFields() {
        val fieldsMap = hashMapOf<String, String>()
        val dbf = DocumentBuilderFactory.newInstance()
        // Keep external entities out of the parsed document
        runCatching { dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        dbf.isExpandEntityReferences = false
        val db = dbf.newDocumentBuilder()
        val doc = db.parse(sourceBytes.inputStream())
        val nodes = doc.getElementsByTagName("string")
        for (index in 0 until nodes.length) {
            val element = nodes.item(index) as Element
            val fieldName = element.getAttribute("name")
            val fieldValue = element.textContent.trim()
            // If two elements share a name, the later one overwrites the earlier; an element
            // without a name attribute is stored under its empty attribute value.
            fieldsMap[fieldName] = fieldValue
        }
        // With no entries, the field stays null, so every later lookup parses again and returns
        // null.
        if (fieldsMap.isNotEmpty()) {
            fields = SoftReference(fieldsMap)
        }
    }
}
