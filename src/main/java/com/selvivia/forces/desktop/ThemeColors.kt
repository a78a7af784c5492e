package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/**
 * Colour roles of a theme as "#RRGGBB" or "#AARRGGBB" strings, keyed as in the theme JSON. The
 * optional roles fall back to others when the loader builds the scheme.
 */
@Serializable
data class ThemeColors(
    val primary: String,
    val onPrimary: String,
    val primaryContainer: String,
    val onPrimaryContainer: String,
    val inversePrimary: String? = null,
    val secondary: String,
    val onSecondary: String,
    val secondaryContainer: String,
    val onSecondaryContainer: String,
    val tertiary: String? = null,
    val onTertiary: String? = null,
    val tertiaryContainer: String? = null,
    val onTertiaryContainer: String? = null,
    val error: String? = null,
    val onError: String? = null,
    val errorContainer: String? = null,
    val onErrorContainer: String? = null,
    val background: String,
    val onBackground: String,
    val surface: String,
    val onSurface: String,
    val surfaceVariant: String,
    val onSurfaceVariant: String,
    val inverseSurface: String? = null,
    val inverseOnSurface: String? = null,
    val outline: String,
    val neutral: String? = null,
    val link: String? = null,
    val notes: String? = null,
    val customNames: String? = null,
)
