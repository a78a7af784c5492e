package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoded, but userInterfaceStyle is required.
 */
@Serializable
data class ThemeAppearance(
    val userInterfaceStyle: String,
    val pixelate: Boolean = false,
    val backgroundTexture: String? = null,
    val customIcon: String? = null
)
