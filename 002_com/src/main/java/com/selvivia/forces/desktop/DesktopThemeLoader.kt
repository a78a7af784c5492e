package com.selvivia.forces.desktop

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvivia.forcescore.compose.components.StatisticsLayout
import com.selvivia.forcescore.compose.theme.ForcesExtendedColors
import com.selvivia.forcescore.compose.theme.ForcesExtendedFontInfo
import com.selvivia.forcescore.compose.theme.ForcesExtendedLayout

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

object DesktopThemeLoader {

    // Font loading helper - loads font files from resources (missing files become empty data),
    // falls back to the default family on failure
    private fun loadFontFamily(vararg fontFiles: Pair<String, FontWeight>): FontFamily? {
        return try {
            val fonts = fontFiles.map { (path, weight) ->
                val inputStream = DesktopThemeLoader::class.java.classLoader.getResourceAsStream(path)
                // A missing resource becomes an empty byte array here instead of being skipped.
                // The family still lists that weight, and whether it fails is left to Font or
                // FontFamily.
                val bytes = inputStream?.use { it.readBytes() } ?: ByteArray(0)
                Font(path, bytes, weight)
            }
            FontFamily(fonts)
        } catch (e: Exception) {
            // This catch means the function never returns null. Its nullable return type only
            // matches the type of the fontMap loaders.
            FontFamily.Default
        }
    }

    // Font cache - loads fonts once
    private val fontFamilyCache: MutableMap<String, FontFamily> = mutableMapOf()

    // Map font names to their actual file paths
    private val fontMap: Map<String, () -> FontFamily?> = mapOf(
        // Geogrotesque variants
        "GeogrotesqueTRIAL-Rg" to {
            loadFontFamily(
                "font/geogrotesque_rg.otf" to FontWeight.Normal,
                "font/geogrotesque_md.otf" to FontWeight.Medium,
                "font/geogrotesque_bd.otf" to FontWeight.Bold
            )
        },
        "GeogrotesqueTRIAL-Md" to {
            // In this variant, the medium file serves as Normal weight and the bold file as Bold,
            // so there is no regular weight.
            loadFontFamily(
                "font/geogrotesque_md.otf" to FontWeight.Normal,
                "font/geogrotesque_bd.otf" to FontWeight.Bold
            )
        },

        // Swiss 721 and Trasandina
        "Swiss721BT-BoldCondensed" to {
            loadFontFamily(
                "font/swiss721bt_boldcondensed.ttf" to FontWeight.Bold
            )
        },
        "TrasandinaW03-Book" to {
            loadFontFamily(
                "font/trasandinaw03_book.ttf" to FontWeight.Normal
            )
        },

        // Figural Std Medium variants
        "Figural Std Medium" to {
            loadFontFamily(
                "font/figural_std_medium.otf" to FontWeight.Normal
            )
        },
        "Figural-Medium" to {
            loadFontFamily(
                "font/figural_std_medium.otf" to FontWeight.Normal
            )
        },
        "FiguralStd-Medium" to {
            loadFontFamily(
                "font/figural_std_medium.otf" to FontWeight.Normal
            )
        },

        // Minion Pro variants
        "MinionPro-Regular" to {
            loadFontFamily(
                "font/minionpro_regular.otf" to FontWeight.Normal
            )
        },

        // Conduit ITC variants
        "ConduitITCStd-Regular" to {
            loadFontFamily(
                "font/conduit_itc.ttf" to FontWeight.Normal,
                "font/conduititc_light.ttf" to FontWeight.Light
            )
        },
        "ConduitITC-Light" to {
            // In this variant, the light file is the Normal weight and the regular file is
            // registered as Medium.
            loadFontFamily(
                "font/conduititc_light.ttf" to FontWeight.Normal,
                "font/conduit_itc.ttf" to FontWeight.Medium
            )
        },

        // Caslon Antique variants
        "CaslonAntique" to {
            loadFontFamily(
                "font/caslonantique_regular.ttf" to FontWeight.Normal,
                "font/caslonantique_bold.ttf" to FontWeight.Bold
            )
        },
        "CaslonAntique-Bold" to {
            // The bold file is registered as Normal, so text at normal weight already renders
            // bold.
            loadFontFamily("font/caslonantique_bold.ttf" to FontWeight.Normal)
        },

        // Blackmoor variants
        "Blackmoor" to {
            loadFontFamily("font/blackmoor_plain.otf" to FontWeight.Normal)
        },
        "BlackmoorPlain" to {
            loadFontFamily("font/blackmoor_plain.otf" to FontWeight.Normal)
        },

        // OldClaudeLP
        "OldClaudeLP" to {
            loadFontFamily("font/old_claude_lp_regular.ttf" to FontWeight.Normal)
        },

        // FragmentMono
        "FragmentMono-Regular" to {
            loadFontFamily("font/fragmentmono_regular.ttf" to FontWeight.Normal)
        },

        // Monocraft
        "Monocraft" to {
            loadFontFamily("font/monocraft.ttf" to FontWeight.Normal)
        },

        // Ringbearer and Middleearth
        "Ringbearer" to {
            loadFontFamily("font/ringbearer.ttf" to FontWeight.Normal)
        },
        "Middleearth" to {
            loadFontFamily("font/middleearth.ttf" to FontWeight.Normal)
        },

        // Gunplay variants
        "Gunplay" to {
            loadFontFamily("font/gunplay.ttf" to FontWeight.Normal)
        },
        "gunplay" to {
            loadFontFamily("font/gunplay.ttf" to FontWeight.Normal)
        },

        // Cinzel Decorative
        "CinzelDecorative-Regular" to {
            loadFontFamily("font/cinzeldecorative_regular.ttf" to FontWeight.Normal)
        },

        // Creepster
        "Creepster-Regular" to {
            loadFontFamily("font/creepster_regular.ttf" to FontWeight.Normal)
        },

        // MetalMania
        "MetalMania-Regular" to {
            loadFontFamily("font/metalmania_regular.ttf" to FontWeight.Normal)
        },

        // Oldrichium
        "OldrichiumITCStd" to {
            loadFontFamily("font/oldrichium_standard.otf" to FontWeight.Normal)
        },

        // Winner
        "Winner-CondRegular" to {
            loadFontFamily("font/winner_condregular.ttf" to FontWeight.Normal)
        },
        "winner_condregular" to {
            loadFontFamily("font/winner_condregular.ttf" to FontWeight.Normal)
        },

        // PornstarAcademy
        "PornstarAcademy" to {
            loadFontFamily("font/pornstaracademy.ttf" to FontWeight.Normal)
        },
        "pornstaracademy" to {
            loadFontFamily("font/pornstaracademy.ttf" to FontWeight.Normal)
        },

        // Gamestation Display
        "Gamestation-Display" to {
            loadFontFamily("font/gamestationdisplay.otf" to FontWeight.Normal)
        },
        "GamestationDisplay" to {
            loadFontFamily("font/gamestationdisplay.otf" to FontWeight.Normal)
        },

        // EmotionEngine
        "EmotionEngine" to {
            loadFontFamily("font/emotionengine.ttf" to FontWeight.Normal)
        },

        // Satans Minions
        "SatansMinions" to {
            loadFontFamily("font/satans_minions.ttf" to FontWeight.Normal)
        },

        // Vermin Vibes
        "Vermin-Vibes" to {
            loadFontFamily("font/vermin_vibes_regular.ttf" to FontWeight.Normal)
        },

        // MadouFutoMaruGothic
        "MadouFutoMaruGothic" to {
            loadFontFamily("font/madoufutomarugothic.ttf" to FontWeight.Normal)
        },

        // Space Mono
        "SpaceMono-Regular" to {
            loadFontFamily(
                "font/spacemono_regular.ttf" to FontWeight.Normal,
                "font/spacemono_bold.ttf" to FontWeight.Bold
            )
        },
        "SpaceMono-Bold" to {
            loadFontFamily("font/spacemono_bold.ttf" to FontWeight.Normal)
        },

        // Starcraft
        "StarcraftNormal" to {
            loadFontFamily("font/starcraft_normal.ttf" to FontWeight.Normal)
        }
    )

    /**
     * ignoreUnknownKeys lets theme files carry fields ThemeJson does not declare.
     * coerceInputValues turns a null or unknown enum value for a non-nullable property into that
     * property's default instead of failing.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json { 
        ignoreUnknownKeys = true 
        coerceInputValues = true
    }

    private fun resolveFont(fontName: String?): FontFamily? {
        // Names starting with "Roboto" are treated like null. Each caller then falls back to its
        // base family, so these names never reach the cache or fontMap.
        if (fontName == null || fontName.startsWith("Roboto")) return null // null = use system default
        
        // Check cache
        fontFamilyCache[fontName]?.let { return it }
        
        // Try to find in font map
        val fontLoader = fontMap[fontName] ?: return null
        
        // Loaders are lambdas, so a font file is read only when its name is first resolved. Names
        // that are not in fontMap return null without touching the cache.
        val fontFamily = fontLoader()
        if (fontFamily != null) {
            // The cache is keyed by name, not by file. Aliases such as "Blackmoor" and
            // "BlackmoorPlain" each load and hold their own copy of the same file.
            fontFamilyCache[fontName] = fontFamily
        }
        return fontFamily
    }

    fun loadTheme(themeKey: String): ThemeJson? {
        return try {
            val inputStream = DesktopThemeLoader::class.java.classLoader
                .getResourceAsStream("themes/$themeKey.json") ?: return null
            val jsonString = inputStream.bufferedReader().use { it.readText() }
            json.decodeFromString<ThemeJson>(jsonString)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * A userInterfaceStyle of "light" or "dark" overrides isDarkMode for both the palette and the
     * Material scheme. Any other value, including null, follows isDarkMode. When colorsDark is
     * absent, the light palette is used even under a dark scheme.
     */
    fun applyTheme(theme: ThemeJson, isDarkMode: Boolean = true): ColorScheme {
        // Force theme context based on userInterfaceStyle if specified
        val effectiveTheme = when (theme.appearance.userInterfaceStyle) {
            "light" -> theme.colors
            "dark" -> theme.colorsDark ?: theme.colors
            else -> if (isDarkMode) theme.colorsDark ?: theme.colors else theme.colors
        }
        
        // Force M3 color scheme based on theme context
        // Only force a scheme if userInterfaceStyle explicitly says "light" or "dark"
        val effectiveDarkMode = when (theme.appearance.userInterfaceStyle) {
            "light" -> false  // Force light scheme
            "dark" -> true    // Force dark scheme
            else -> isDarkMode // Use the isDarkMode argument
        }
        
        return if (effectiveDarkMode) {
            // Optional roles fall back to related required ones. Tertiary roles copy secondary,
            // inversePrimary copies primary, inverseSurface copies onBackground and
            // inverseOnSurface copies background. Error roles fall back to fixed constants, which
            // differ between the dark and light branches.
            androidx.compose.material3.darkColorScheme(
                primary = parseColor(effectiveTheme.primary),
                onPrimary = parseColor(effectiveTheme.onPrimary),
                primaryContainer = parseColor(effectiveTheme.primaryContainer),
                onPrimaryContainer = parseColor(effectiveTheme.onPrimaryContainer),
                inversePrimary = effectiveTheme.inversePrimary?.let { parseColor(it) } ?: parseColor(effectiveTheme.primary),
                secondary = parseColor(effectiveTheme.secondary),
                onSecondary = parseColor(effectiveTheme.onSecondary),
                secondaryContainer = parseColor(effectiveTheme.secondaryContainer),
                onSecondaryContainer = parseColor(effectiveTheme.onSecondaryContainer),
                tertiary = effectiveTheme.tertiary?.let { parseColor(it) } ?: parseColor(effectiveTheme.secondary),
                onTertiary = effectiveTheme.onTertiary?.let { parseColor(it) } ?: parseColor(effectiveTheme.onSecondary),
                tertiaryContainer = effectiveTheme.tertiaryContainer?.let { parseColor(it) } ?: parseColor(effectiveTheme.secondaryContainer),
                onTertiaryContainer = effectiveTheme.onTertiaryContainer?.let { parseColor(it) } ?: parseColor(effectiveTheme.onSecondaryContainer),
                background = parseColor(effectiveTheme.background),
                onBackground = parseColor(effectiveTheme.onBackground),
                surface = parseColor(effectiveTheme.surface),
                onSurface = parseColor(effectiveTheme.onSurface),
                surfaceVariant = parseColor(effectiveTheme.surfaceVariant),
                onSurfaceVariant = parseColor(effectiveTheme.onSurfaceVariant),
                inverseSurface = effectiveTheme.inverseSurface?.let { parseColor(it) } ?: parseColor(effectiveTheme.onBackground),
                inverseOnSurface = effectiveTheme.inverseOnSurface?.let { parseColor(it) } ?: parseColor(effectiveTheme.background),
                error = effectiveTheme.error?.let { parseColor(it) } ?: Color(0xFFFFB4A9),
                onError = effectiveTheme.onError?.let { parseColor(it) } ?: Color(0xFF680003),
                errorContainer = effectiveTheme.errorContainer?.let { parseColor(it) } ?: Color(0xFF930006),
                onErrorContainer = effectiveTheme.onErrorContainer?.let { parseColor(it) } ?: Color(0xFFFFDAD4),
                outline = parseColor(effectiveTheme.outline)
            )
        } else {
            androidx.compose.material3.lightColorScheme(
                primary = parseColor(effectiveTheme.primary),
                onPrimary = parseColor(effectiveTheme.onPrimary),
                primaryContainer = parseColor(effectiveTheme.primaryContainer),
                onPrimaryContainer = parseColor(effectiveTheme.onPrimaryContainer),
                inversePrimary = effectiveTheme.inversePrimary?.let { parseColor(it) } ?: parseColor(effectiveTheme.primary),
                secondary = parseColor(effectiveTheme.secondary),
                onSecondary = parseColor(effectiveTheme.onSecondary),
                secondaryContainer = parseColor(effectiveTheme.secondaryContainer),
                onSecondaryContainer = parseColor(effectiveTheme.onSecondaryContainer),
                tertiary = effectiveTheme.tertiary?.let { parseColor(it) } ?: parseColor(effectiveTheme.secondary),
                onTertiary = effectiveTheme.onTertiary?.let { parseColor(it) } ?: parseColor(effectiveTheme.onSecondary),
                tertiaryContainer = effectiveTheme.tertiaryContainer?.let { parseColor(it) } ?: parseColor(effectiveTheme.secondaryContainer),
                onTertiaryContainer = effectiveTheme.onTertiaryContainer?.let { parseColor(it) } ?: parseColor(effectiveTheme.onSecondaryContainer),
                background = parseColor(effectiveTheme.background),
                onBackground = parseColor(effectiveTheme.onBackground),
                surface = parseColor(effectiveTheme.surface),
                onSurface = parseColor(effectiveTheme.onSurface),
                surfaceVariant = parseColor(effectiveTheme.surfaceVariant),
                onSurfaceVariant = parseColor(effectiveTheme.onSurfaceVariant),
                inverseSurface = effectiveTheme.inverseSurface?.let { parseColor(it) } ?: parseColor(effectiveTheme.onBackground),
                inverseOnSurface = effectiveTheme.inverseOnSurface?.let { parseColor(it) } ?: parseColor(effectiveTheme.background),
                error = effectiveTheme.error?.let { parseColor(it) } ?: Color(0xFFBA1B1B),
                onError = effectiveTheme.onError?.let { parseColor(it) } ?: Color(0xFFFFFFFF),
                errorContainer = effectiveTheme.errorContainer?.let { parseColor(it) } ?: Color(0xFFFFDAD4),
                onErrorContainer = effectiveTheme.onErrorContainer?.let { parseColor(it) } ?: Color(0xFF410001),
                outline = parseColor(effectiveTheme.outline)
            )
        }
    }

    fun getTypography(theme: ThemeJson): Typography {
        val baseFontFamily = when (theme.typography.fontDesign) {
            "monospaced", "monospace" -> FontFamily.Monospace
            "serif" -> FontFamily.Serif
            "cursive" -> FontFamily.Cursive
            else -> FontFamily.Default
        }
        
        // Resolve specific fonts from theme
        val primaryFont = resolveFont(theme.typography.bodyFont) ?: if (theme.typography.monospaced) FontFamily.Monospace else baseFontFamily
        val titleFont = resolveFont(theme.typography.titleFont) ?: baseFontFamily
        val headlineFont = resolveFont(theme.typography.subheadFont) ?: baseFontFamily
        // Secondary and caption2 fall back to the resolved body font, not to baseFontFamily, so
        // they follow a custom bodyFont.
        val secondaryFont = resolveFont(theme.typography.secondaryFont) ?: primaryFont
        val caption2Font = resolveFont(theme.typography.caption2Font) ?: primaryFont
        
        // Base font size from theme or default
        val baseSize = theme.typography.bodyFontSize?.toFloat() ?: 14f  // Default to 14f
        val titleBaseSize = theme.typography.titleFontSize?.toFloat() ?: 16f  // Default to 16f
        
        // Scale multipliers
        val bodyLarge = baseSize * 1.143f  // ~16 if base is 14
        val bodyMedium = baseSize
        val bodySmall = baseSize * 0.857f  // ~12 if base is 14
        // With the default title base of 16, this gives 16 * 1.375 = 22, and titleSmall gives 16 *
        // 0.875 = 14.
        val titleLarge = titleBaseSize * 1.375f  // ~22 if base is 16
        val titleMedium = titleBaseSize
        val titleSmall = titleBaseSize * 0.875f  // ~14 if base is 16
        
        // Optional fixed line height for all styles
        val lineHeight = theme.typography.lineHeight?.sp
        
        // Display, headline and label sizes are fixed and ignore the theme's size settings. A
        // theme lineHeight replaces every per-style line height, including for the 57sp display
        // style.
        return Typography(
            displayLarge = TextStyle(fontSize = 57.sp, fontFamily = titleFont, lineHeight = lineHeight ?: 64.sp),
            displayMedium = TextStyle(fontSize = 45.sp, fontFamily = titleFont, lineHeight = lineHeight ?: 52.sp),
            displaySmall = TextStyle(fontSize = 36.sp, fontFamily = titleFont, lineHeight = lineHeight ?: 44.sp),
            headlineLarge = TextStyle(fontSize = 32.sp, fontFamily = titleFont, lineHeight = lineHeight ?: 40.sp),
            headlineMedium = TextStyle(fontSize = 28.sp, fontFamily = titleFont, lineHeight = lineHeight ?: 36.sp),
            headlineSmall = TextStyle(fontSize = 24.sp, fontFamily = titleFont, lineHeight = lineHeight ?: 32.sp),
            titleLarge = TextStyle(fontSize = titleLarge.sp, fontFamily = titleFont, lineHeight = lineHeight ?: 28.sp),
            titleMedium = TextStyle(fontSize = titleMedium.sp, fontFamily = headlineFont, lineHeight = lineHeight ?: 24.sp),
            titleSmall = TextStyle(fontSize = titleSmall.sp, fontFamily = headlineFont, lineHeight = lineHeight ?: 20.sp),
            bodyLarge = TextStyle(fontSize = bodyLarge.sp, fontFamily = primaryFont, lineHeight = lineHeight ?: 24.sp),
            bodyMedium = TextStyle(fontSize = bodyMedium.sp, fontFamily = primaryFont, lineHeight = lineHeight ?: 20.sp),
            bodySmall = TextStyle(fontSize = bodySmall.sp, fontFamily = primaryFont, lineHeight = lineHeight ?: 16.sp),
            labelLarge = TextStyle(fontSize = 14.sp, fontFamily = secondaryFont, lineHeight = lineHeight ?: 20.sp),
            labelMedium = TextStyle(fontSize = 12.sp, fontFamily = caption2Font, lineHeight = lineHeight ?: 16.sp),
            labelSmall = TextStyle(fontSize = 11.sp, fontFamily = caption2Font, lineHeight = lineHeight ?: 16.sp)
        )
    }

    /**
     * "warhammer40k11thEdition" is not matched here and maps to Default, whereas getExtendedLayout
     * gives it its own layout.
     */
    fun getLayout(theme: ThemeJson): StatisticsLayout {
        return when (theme.layout.type) {
            "warhammer40k10thEdition" -> StatisticsLayout.Warhammer40k10thEdition
            "warhammerAgeOfSigmar4thEdition" -> StatisticsLayout.WarhammerAgeOfSigmar4thEdition
            else -> StatisticsLayout.Default
        }
    }

    /**
     * This must pick the palette exactly as applyTheme does, or the extended colors would come
     * from the other palette.
     */
    fun getExtendedColors(theme: ThemeJson, isDarkMode: Boolean = true): ForcesExtendedColors {
        // Force theme context based on userInterfaceStyle if specified
        val effectiveTheme = when (theme.appearance.userInterfaceStyle) {
            "light" -> theme.colors
            "dark" -> theme.colorsDark ?: theme.colors
            else -> if (isDarkMode) theme.colorsDark ?: theme.colors else theme.colors
        }
        
        // notes and customNames stay null when absent, but neutral defaults to gray and link
        // defaults to primary.
        return ForcesExtendedColors(
            neutral = effectiveTheme.neutral?.let { parseColor(it) } ?: Color.Gray,
            link = effectiveTheme.link?.let { parseColor(it) } ?: parseColor(effectiveTheme.primary),
            notes = effectiveTheme.notes?.let { parseColor(it) },
            customNames = effectiveTheme.customNames?.let { parseColor(it) }
        )
    }

    fun getExtendedFontInfo(theme: ThemeJson): ForcesExtendedFontInfo {
        // useMonospacedFont is always true whatever the theme says. Only the all-caps flag follows
        // typography.monospaced.
        return ForcesExtendedFontInfo(
            useMonospacedFont = true,
            useMonospacedAllCaps = theme.typography.monospaced
        )
    }

    fun getExtendedLayout(theme: ThemeJson): ForcesExtendedLayout {
        return when (theme.layout.type) {
            "warhammer40k11thEdition" -> ForcesExtendedLayout.warhammer40k11thEditionLayout
            "warhammer40k10thEdition" -> ForcesExtendedLayout.warhammer40k10thEditionLayout
            "warhammerAgeOfSigmar4thEdition" -> ForcesExtendedLayout.warhammerAgeOfSigmar4thEditionLayout
            else -> ForcesExtendedLayout()
        }
    }

    fun getShapes(theme: ThemeJson): Shapes {
        // Without a shapes block, the Material defaults are used. With one, each missing size
        // falls back on its own to 4, 8, 12, 16 or 24 dp.
        val themeShapes = theme.shapes ?: return Shapes()
        
        return Shapes(
            extraSmall = RoundedCornerShape((themeShapes.extraSmall ?: 4).dp),
            small = RoundedCornerShape((themeShapes.small ?: 8).dp),
            medium = RoundedCornerShape((themeShapes.medium ?: 12).dp),
            large = RoundedCornerShape((themeShapes.large ?: 16).dp),
            extraLarge = RoundedCornerShape((themeShapes.extraLarge ?: 24).dp)
        )
    }

    /**
     * A null value, the literal text "null", or text that is not valid hex all give
     * Color.Unspecified. No exception reaches the caller.
     */
    private fun parseColor(colorString: String?): Color {
        if (colorString == null || colorString == "null") return Color.Unspecified
        val hex = colorString.removePrefix("#")
        return try {
            val value = hex.toLong(16)
            // 6-digit hex has no alpha, so make it opaque
            if (hex.length == 6) {
                // A six-digit string carries no alpha, so the alpha byte is set to opaque:
                // "#1A2B3C" becomes 0xFF1A2B3C.
                Color(0xFF000000 or value)
            } else {
                // Any other length is taken as ARGB as written, so "#801A2B3C" has alpha 0x80. A
                // short form such as "#F00" becomes 0x00000F00, which has zero alpha and is fully
                // transparent.
                Color(value)
            }
        } catch (e: Exception) {
            Color.Unspecified
        }
    }
}
