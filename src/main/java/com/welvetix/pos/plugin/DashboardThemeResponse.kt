/*
 * Holds a dashboard theme as immutable values: a Color group of strings, a Logo group of three
 * base64 strings, and two Long timestamps.
 */
package com.welvetix.pos.plugin

data class DashboardThemeResponse(
    val color: Color,
    val logo: Logo,
    val createdAt: Long,
    val updatedAt: Long,
) {
    data class Color(
        val screen: String,
        val font: String,
        val button: String,
        val buttonText: String,
        val window: String,
        val windowText: String,
        val windowButton: String,
        val default: String,
    )

    data class Logo(
        val coloredBase64: String,
        val monochromeBase64: String,
        val paxBase64: String,
    )
}
