/*
 * Builds the desktop Material theme from saved settings and wraps the given content in it. The
 * composable reads settings flows and the Pro subscription state, chooses an effective theme name,
 * and loads that theme's data through DesktopThemeLoader. It then resolves a swatch and layers
 * primary, secondary and tertiary tint overrides onto the base color scheme. The same theme data
 * supplies typography, shapes, layout and extended colors, which are passed down through
 * composition locals so descendants can read them without parameters. The ForcesTheme object holds
 * fixed sizes that sit outside this pipeline.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvivia.forcescore.compose.components.FactionBadgePalette
import com.selvivia.forcescore.compose.components.LocalFactionBadgeStyle
import com.selvivia.forcescore.compose.components.LocalStatisticsLayout
import com.selvivia.forcescore.compose.components.StatisticsLayout
import com.selvivia.forcescore.compose.theme.ForcesExtendedColors
import com.selvivia.forcescore.compose.theme.ForcesExtendedFontInfo
import com.selvivia.forcescore.compose.theme.ForcesExtendedLayout
import com.selvivia.forcescore.compose.theme.LocalForcesExtendedColors
import com.selvivia.forcescore.compose.theme.LocalForcesExtendedFontInfo
import com.selvivia.forcescore.compose.theme.LocalForcesExtendedLayout
import com.selvivia.forcescore.compose.unitdetail.LocalKeywordClickHandler
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.settings.FactionBadgeStyle
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.ThemeSwatches

import kotlinx.coroutines.flow.MutableStateFlow

import org.koin.compose.koinInject

/**
 * Desktop theme composable driven by DesktopThemeLoader and the saved theme settings.
 */
@Composable
fun ForcesTheme(
    settingsRepository: SettingsRepository,
    content: @Composable () -> Unit
) {
    // Dark mode selects the swatch colors, the base scheme variant and which saved tint applies,
    // so a change here recomposes all of those.
    val isDarkTheme = isSystemInDarkTheme()

    // Read current Pro subscription state so a downgrade falls back to the default theme.
    val proSubscription = koinInject<ProSubscription>()
    // Only DesktopProSubscription exposes a flow; for any other ProSubscription, the current
    // subscribed value is wrapped in a state flow so both cases are collected the same way.
    val isPro by ((proSubscription as? DesktopProSubscription)?.subscribedFlow
        ?: MutableStateFlow(proSubscription.subscribed)).collectAsState()

    val savedThemeName by settingsRepository.theme.collectAsState()
    val factionBadgeStyleName by settingsRepository.factionBadgeStyle.collectAsState()

    // A theme is usable if (a) the user is Pro, or (b) the JSON marks it free:true.
    // Non-Pro users without a free theme fall back to Default.
    val isFreeTheme = remember(savedThemeName) {
        // A theme that fails to load or lacks a free flag counts as not free; keying on the saved
        // name keeps the loader from running on every recomposition.
        DesktopThemeLoader.loadTheme(savedThemeName)?.free ?: false
    }
    // For example, a non-Pro user with a saved paid theme gets "default" here, but the saved
    // setting is left as is, so becoming Pro again restores it.
    val prioritizedThemeName = if (isPro || isFreeTheme) savedThemeName else "default"

    // themeData can be null when the loader finds nothing, and every later step has its own
    // fallback for that case.
    val themeData = remember(prioritizedThemeName) {
        DesktopThemeLoader.loadTheme(prioritizedThemeName)
    }

    val swatchId by settingsRepository.themeSwatch.collectAsState()
    // Effective swatch for the loaded theme.
    val selectedSwatch = remember(themeData, swatchId) {
        // With no theme data, the swatch is resolved against an empty list with swatchesOnly
        // false.
        ThemeSwatches.resolve(themeData?.let { t -> t.toSwatches() } ?: emptyList(), swatchId,
            themeData?.swatchesOnly ?: false)
    }
    val swatchColors = selectedSwatch?.colors(isDarkTheme)

    // Without theme data the fallback is darkColorScheme even in light mode.
    val baseColorScheme = remember(themeData, isDarkTheme, swatchColors, selectedSwatch) {
        themeData?.let {
            DesktopThemeLoader.applyTheme(it, isDarkTheme, swatchColors?.palette ?: emptyMap(), selectedSwatch?.userInterfaceStyle)
        } ?: darkColorScheme()
    }

    val appTypography = remember(themeData) {
        themeData?.let { DesktopThemeLoader.getTypography(it) }
    }

    val appShapes = remember(themeData) {
        themeData?.let { DesktopThemeLoader.getShapes(it) }
    }

    val themeColorsLinked by settingsRepository.themeColorsLinked.collectAsState()
    val primaryLightTint by settingsRepository.themePrimaryLightTint.collectAsState()
    val primaryDarkTint by settingsRepository.themePrimaryDarkTint.collectAsState()
    val secondaryLightTint by settingsRepository.themeSecondaryLightTint.collectAsState()
    val secondaryDarkTint by settingsRepository.themeSecondaryDarkTint.collectAsState()

    // Swatch tints take priority; otherwise the saved tints apply (the light tint for both
    // modes when the colors are linked).
    val primaryHex = if (themeColorsLinked) primaryLightTint else if (isDarkTheme) primaryDarkTint else primaryLightTint
    val secondaryHex = if (themeColorsLinked) secondaryLightTint else if (isDarkTheme) secondaryDarkTint else secondaryLightTint

    // If the swatch value is blank or not valid hex, parseHex returns null and the saved tint is
    // used instead; the tertiary tint has no such fallback.
    val primaryTintColor = swatchColors?.let { parseHex(it.primary) } ?: parseHex(primaryHex)
    val secondaryTintColor = swatchColors?.let { parseHex(it.secondary) } ?: parseHex(secondaryHex)
    val tertiaryTintColor = swatchColors?.let { parseHex(it.tertiary) }

    // Primary tinting applies only to customizable themes.
    // Layered: base -> primary -> secondary -> tertiary.
    val primarySchemedColors = if (primaryTintColor != null && themeData?.customizable == true) {
        // The container color is set to the tint itself, and both "on" colors come from contrastOn
        // so text stays readable over it.
        baseColorScheme.copy(
            primary = primaryTintColor,
            onPrimary = FactionBadgePalette.contrastOn(primaryTintColor),
            primaryContainer = primaryTintColor,
            onPrimaryContainer = FactionBadgePalette.contrastOn(primaryTintColor)
        )
    } else {
        baseColorScheme
    }

    // Secondary needs two-tint customization; the tertiary comes only from the swatch.
    val canTintSecondary = secondaryTintColor != null && themeData?.twoTintCustomizable == true
    // The first matching branch wins, so the tertiary branch must also apply the secondary tint;
    // otherwise a swatch with a tertiary color would drop the secondary override.
    val schemedColors = when {
        tertiaryTintColor != null -> primarySchemedColors.copy(
            secondary = if (canTintSecondary) secondaryTintColor!! else primarySchemedColors.secondary,
            tertiary = tertiaryTintColor
        )
        canTintSecondary -> primarySchemedColors.copy(secondary = secondaryTintColor!!)
        else -> primarySchemedColors
    }

    val statisticsLayout = remember(themeData) {
        themeData?.let { DesktopThemeLoader.getLayout(it) } ?: StatisticsLayout.Default
    }

    val extendedColors = remember(themeData, schemedColors) {
        val base = themeData?.let { DesktopThemeLoader.getExtendedColors(it, isDarkTheme, swatchColors?.palette ?: emptyMap(), selectedSwatch?.userInterfaceStyle) }
            ?: ForcesExtendedColors()
        // Mirror the M3 tint overrides into the extended colors so inline
        // extended styling stays consistent with the themed scheme.
        var c = if (primaryTintColor != null && themeData?.customizable == true) base.copy(primary = primaryTintColor) else base
        if (secondaryTintColor != null && themeData?.twoTintCustomizable == true) c = c.copy(secondary = secondaryTintColor)
        c
    }

    val extendedFontInfo = remember(themeData) {
        themeData?.let { DesktopThemeLoader.getExtendedFontInfo(it) }
            ?: ForcesExtendedFontInfo()
    }

    val extendedLayout = remember(themeData) {
        themeData?.let { DesktopThemeLoader.getExtendedLayout(it) }
            ?: ForcesExtendedLayout()
    }

    MaterialExpressiveTheme(
        colorScheme = schemedColors,
        typography = appTypography,
        shapes = appShapes
    ) {
        CompositionLocalProvider(
            LocalStatisticsLayout provides statisticsLayout,
            LocalForcesExtendedColors provides extendedColors,
            LocalForcesExtendedFontInfo provides extendedFontInfo,
            LocalForcesExtendedLayout provides extendedLayout,
            LocalKeywordClickHandler provides { },
            LocalFactionBadgeStyle provides FactionBadgeStyle.effective(factionBadgeStyleName, isPro)
        ) {
            content()
        }
    }
}

/**
 * Accepts an optional leading # followed by 6 or 8 hex digits; blank input, any other length, or
 * non-hex text yields null.
 */
private fun parseHex(hex: String): Color? {
    val clean = hex.removePrefix("#")
    if (clean.isBlank()) return null
    return try {
        when (clean.length) {
            // An alpha of FF is forced, so "FF8800" becomes 0xFFFF8800, a fully opaque ARGB color.
            6 -> Color((clean.toLong(16) or 0xFF000000).toInt())
            // Eight digits are read as ARGB, so in "80FF8800" the leading 80 is the alpha; toInt
            // keeps the low 32 bits, which hold the whole value.
            8 -> Color(clean.toLong(16).toInt())
            else -> null
        }
    } catch (_: Exception) { null }
}

/** Fixed sizes for screens that set text and icon sizes outside the Material theme. */
object ForcesTheme {
    /**
     * This object shares its name with the composable: ForcesTheme(...) calls the function, while
     * ForcesTheme.SIZES reads this object.
     */
    object SIZES { val iconSize = 16.dp }
    object spacings { val default = 8.dp }
    object typography {
        val h5 = 16.sp
        val h6 = 13.sp
    }
    object weights { val bold = FontWeight.Bold }
}
