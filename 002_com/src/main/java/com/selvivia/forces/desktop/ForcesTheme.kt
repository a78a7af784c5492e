package com.selvivia.forces.desktop

import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.selvivia.forcescore.compose.components.StatisticsLayout
import com.selvivia.forcescore.compose.components.LocalStatisticsLayout
import com.selvivia.forcescore.compose.theme.ForcesExtendedColors
import com.selvivia.forcescore.compose.theme.ForcesExtendedFontInfo
import com.selvivia.forcescore.compose.theme.ForcesExtendedLayout
import com.selvivia.forcescore.compose.theme.LocalForcesExtendedColors
import com.selvivia.forcescore.compose.theme.LocalForcesExtendedFontInfo
import com.selvivia.forcescore.compose.theme.LocalForcesExtendedLayout
import com.selvivia.forcescore.compose.unitdetail.LocalKeywordClickHandler
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.utils.FeatureFlags
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.compose.koinInject

/**
 * Desktop theme wrapper. Reads the theme from [SettingsRepository] and provides [StatisticsLayout],
 * [ForcesExtendedColors], [ForcesExtendedFontInfo], [ForcesExtendedLayout] and keyword-click
 * composition locals. Falls back to the "default" theme for non-subscribers unless the chosen theme is free.
 */
@Composable
fun ForcesTheme(
    settingsRepository: SettingsRepository,
    content: @Composable () -> Unit,
) {
    val proSubscription = koinInject<ProSubscription>()
    // Only DesktopProSubscription exposes a live flow. Any other implementation is wrapped in a
    // flow fixed at its current value, so a later change in its subscribed state is not picked up
    // by this composition.
    val isProFlow = (proSubscription as? DesktopProSubscription)?.subscribedFlow
        ?: MutableStateFlow(proSubscription.subscribed)
    val isProUser by isProFlow.collectAsState()

    val themeKey by settingsRepository.theme.collectAsState()

    // Check if the user's chosen theme is free-flagged. Free themes are
    // automatically available to all users regardless of Pro status.
    val isFreeTheme = remember(themeKey) {
        // An unknown key with no loadable theme counts as not free, so non-Pro users fall back to
        // "default".
        DesktopThemeLoader.loadTheme(themeKey)?.free ?: false
    }

    // Non-Pro users see the "default" theme unless they chose a free theme.
    val effectiveThemeKey = if (isProUser || isFreeTheme) themeKey else "default"

    // This can still be null when the key does not load. Every derived value below then uses its
    // own default.
    val theme = remember(effectiveThemeKey) { DesktopThemeLoader.loadTheme(effectiveThemeKey) }

    val baseColorScheme = remember(theme) {
        theme?.let { DesktopThemeLoader.applyTheme(it) } ?: darkColorScheme()
    }
    val themeTypography = remember(theme) { theme?.let { DesktopThemeLoader.getTypography(it) } }
    val themeShapes = remember(theme) { theme?.let { DesktopThemeLoader.getShapes(it) } }

    // Observe user color picks
    val useLinked by settingsRepository.themeColorsLinked.collectAsState()
    val primaryLightStr by settingsRepository.themePrimaryLightTint.collectAsState()
    val primaryDarkStr by settingsRepository.themePrimaryDarkTint.collectAsState()
    val secondaryLightStr by settingsRepository.themeSecondaryLightTint.collectAsState()
    val secondaryDarkStr by settingsRepository.themeSecondaryDarkTint.collectAsState()

    // Linked colors, or the dark-mode flag being off, always select the light tint. The dark tint
    // is used only when unlinked with dark mode on.
    val resolvedPrimaryStr = if (useLinked || !FeatureFlags.darkMode) primaryLightStr else primaryDarkStr
    val resolvedSecondaryStr = if (useLinked || !FeatureFlags.darkMode) secondaryLightStr else secondaryDarkStr

    val primaryColor = parseHex(resolvedPrimaryStr)
    val secondaryColor = parseHex(resolvedSecondaryStr)

    // Apply user tints when the theme allows customization
    var colorScheme = baseColorScheme
    // The primary tint also replaces primaryContainer, but only for customizable themes. Without a
    // theme, picks are ignored.
    if (theme != null && primaryColor != null && theme.customizable) {
        colorScheme = colorScheme.copy(primary = primaryColor, primaryContainer = primaryColor)
    }
    if (secondaryColor != null && theme?.twoTintCustomizable == true) {
        colorScheme = colorScheme.copy(secondary = secondaryColor)
    }

    val statisticsLayout = remember(theme) {
        theme?.let { DesktopThemeLoader.getLayout(it) } ?: StatisticsLayout.Default
    }
    // Tints are not keys here. colorScheme stands in for them, because it changes whenever an
    // applied tint changes.
    val extendedColors = remember(theme, colorScheme) {
        val baseExtColors = theme?.let { DesktopThemeLoader.getExtendedColors(it) } ?: ForcesExtendedColors()
        var extColors = baseExtColors
        if (theme != null && primaryColor != null && theme.customizable) {
            extColors = extColors.copy(primary = primaryColor)
        }
        if (secondaryColor != null && theme?.twoTintCustomizable == true) {
            extColors = extColors.copy(secondary = secondaryColor)
        }
        extColors
    }
    val extendedFontInfo: ForcesExtendedFontInfo = remember(theme) {
        theme?.let { DesktopThemeLoader.getExtendedFontInfo(it) } ?: ForcesExtendedFontInfo()
    }
    val extendedLayout: ForcesExtendedLayout = remember(theme) {
        theme?.let { DesktopThemeLoader.getExtendedLayout(it) } ?: ForcesExtendedLayout()
    }
    // No-op keyword-click handler.
    val keywordClickHandler = remember { { _: String -> } }

    MaterialExpressiveTheme(
        colorScheme = colorScheme,
        shapes = themeShapes,
        typography = themeTypography,
    ) {
        CompositionLocalProvider(
            LocalStatisticsLayout provides statisticsLayout,
            LocalForcesExtendedColors provides extendedColors,
            LocalForcesExtendedFontInfo provides extendedFontInfo,
            LocalForcesExtendedLayout provides extendedLayout,
            LocalKeywordClickHandler provides keywordClickHandler,
        ) {
            content()
        }
    }
}

// Parses "RRGGBB" (opaque) or "AARRGGBB", with optional leading '#'; null when blank or invalid.
private fun parseHex(hex: String): Color? {
    val clean = hex.removePrefix("#")
    if (clean.isBlank()) return null
    return try {
        when (clean.length) {
            // Six digits get full alpha ORed in, e.g. "#FF8800" becomes 0xFFFF8800.
            6 -> Color((0xFF000000 or clean.toLong(16)).toInt())
            // toInt keeps the 32 bits, so "80FF8800" gives a negative Int that still carries alpha
            // 0x80.
            8 -> Color(clean.toLong(16).toInt())
            else -> null
        }
    } catch (_: Exception) {
        // Non-hex characters make toLong throw, and that is treated as no tint.
        null
    }
}
