package com.selvivia.forcesmodels

/**
 * One swatch's colours for one mode: hex strings, "" where the theme gives none. [colors] holds
 * every colour the swatch names, keyed like the theme's colour roles, and overrides those roles.
 */
data class ThemeSwatchColors(
    val primary: String,
    val secondary: String,
    val tertiary: String,
    val colors: Map<String, String>,
) {
    val palette: Map<String, String> get() = colors
}

/** A named colour variant of a theme, with light and dark colours. */
data class ThemeSwatch(
    val id: String,
    val name: String,
    val subtitle: String,
    val light: ThemeSwatchColors,
    val dark: ThemeSwatchColors,
    /** "light" or "dark" fixes the mode for this swatch; anything else follows the system. */
    val userInterfaceStyle: String?,
) {
    /** Follows [userInterfaceStyle] like the colour scheme does, so palette and scheme agree. */
    fun colors(isDark: Boolean): ThemeSwatchColors = when (userInterfaceStyle) {
        "light" -> light
        "dark" -> dark
        else -> if (isDark) dark else light
    }
}

object ThemeSwatches {
    /**
     * The swatch saved as [selectedId]. Without a match a swatches-only theme takes its first
     * swatch; any other theme takes none and keeps its own colours.
     */
    fun resolve(swatches: List<ThemeSwatch>, selectedId: String?, swatchesOnly: Boolean = false): ThemeSwatch? =
        swatches.firstOrNull { it.id == selectedId } ?: if (swatchesOnly) swatches.firstOrNull() else null
}
