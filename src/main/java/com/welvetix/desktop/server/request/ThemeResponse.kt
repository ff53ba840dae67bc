/*
 * Models a serializable theme reply as a ResponseBody, with a required type and status plus an
 * optional message, colours, logos and timestamps that all default to null.
 */
package com.welvetix.desktop.server.request

import kotlinx.serialization.Serializable

@Serializable
data class ThemeResponse(
    val type: String,
    val status: String,
    val message: String? = null,
    val color: Color? = null,
    val logo: Logo? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null
) : ResponseBody {

    /**
     * Colour values stay raw strings, and nothing here checks their format.
     */
    @Serializable
    data class Color(
        val screen: String? = null,
        val font: String? = null,
        val button: String? = null,
        val buttonText: String? = null,
        val window: String? = null,
        val windowText: String? = null,
        val windowButton: String? = null,
        val default: String? = null
    )

    /**
     * Logo images are held as Base64 text and are not decoded here.
     */
    @Serializable
    data class Logo(
        val coloredBase64: String? = null,
        val monochromeBase64: String? = null,
        val paxBase64: String? = null
    )
}
