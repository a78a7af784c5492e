package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/** Appearance configuration */
@Serializable
data class ThemeAppearance(
    val userInterfaceStyle: String,
    val pixelate: Boolean = false,
    val backgroundTexture: String? = null,
    val customIcon: String? = null,
    val showW40k11eFooter: Boolean = false
)
