/*
 * Holds a theme result as serializable data in three nested parts: colours, settings and logos.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class GetThemeResult(val theme: Theme, val settings: Settings, val logo: Logo) {

    @Serializable
    data class Theme(
            val screenColor: String,
            val fontColor: String,
            val btnColor: String,
            val btnFontColor: String,
            val windowColor: String,
            val windowFontColor: String,
            val windowBtnColor: String
    )

    @Serializable
    data class Settings(val created_at: Long, val updated_at: Long, val default_color: String)

    @Serializable
    data class Logo(val coloredBase64: String, val monochromeBase64: String, val paxBase64: String)

}
