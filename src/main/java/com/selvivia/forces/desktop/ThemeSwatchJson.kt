/*
 * Serializable theme swatch record whose light and dark palettes stay raw JSON objects; when
 * decoding, a missing subtitle becomes empty and a missing userInterfaceStyle becomes null.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ThemeSwatchJson(
    val id: String,
    val name: String,
    val subtitle: String = "",
    val light: JsonObject,
    val dark: JsonObject,
    val userInterfaceStyle: String? = null,
)
