/*
 * Models one theme as kotlinx.serialization data: light colors with optional dark ones,
 * typography, appearance, layout, optional shapes, flags and swatches.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the input; the others are required when decoding.
 */
@Serializable
data class ThemeJson(
    val id: String,
    val name: String,
    val version: String,
    val colors: ThemeColors,
    val colorsDark: ThemeColors? = null,
    val typography: ThemeTypography,
    val appearance: ThemeAppearance,
    val layout: ThemeLayout,
    val shapes: ThemeShapes? = null,
    val customizable: Boolean = false,
    val twoTintCustomizable: Boolean = false,
    val swatchesOnly: Boolean = false,
    val free: Boolean = false,
    val swatches: List<ThemeSwatchJson> = emptyList(),
)
