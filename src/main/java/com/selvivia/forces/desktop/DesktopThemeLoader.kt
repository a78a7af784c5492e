/*
 * Turns theme JSON bundled as classpath resources into Compose theme objects: a ColorScheme,
 * Typography, Shapes and the app's extended colors, font info and layout. Callers first get a
 * ThemeJson from loadTheme, then pass it to the applyTheme and get* methods, which do not depend
 * on one another. Colors go through one path: pick the light or dark set, merge the user's palette
 * overrides, then parse each hex string. Font names from the theme are looked up in a fixed table
 * of bundled font files. Each family is built on first use and kept in a per-object cache, so
 * later theme applies reuse it. The top-level helpers convert swatches to model types and merge
 * overrides into ThemeColors.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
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
import com.selvivia.forcesmodels.ThemeSwatch
import com.selvivia.forcesmodels.ThemeSwatchColors
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Keeps only string entries as the palette; missing primary/secondary/tertiary become empty. */
private fun JsonObject.toSwatchColors(): ThemeSwatchColors {
    // Only JSON string values count as palette entries; numbers, booleans, nulls, arrays and
    // nested objects are dropped. For example, {"primary":"#112233","alpha":1} gives a palette
    // with the primary entry only.
    val palette = entries
        .mapNotNull { (key, value) ->
            (value as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { key to it }
        }
        .toMap()
    // The three named slots are copied out of the palette, and those same keys also stay inside
    // colors, so the full map still holds them.
    return ThemeSwatchColors(
        primary = palette["primary"].orEmpty(),
        secondary = palette["secondary"].orEmpty(),
        tertiary = palette["tertiary"].orEmpty(),
        colors = palette
    )
}

/**
 * Each swatch keeps its position in the list, and its light and dark blocks are converted
 * separately by toSwatchColors.
 */
fun ThemeJson.toSwatches(): List<ThemeSwatch> = swatches.map { swatch ->
    ThemeSwatch(
        id = swatch.id,
        name = swatch.name,
        subtitle = swatch.subtitle,
        light = swatch.light.toSwatchColors(),
        dark = swatch.dark.toSwatchColors(),
        userInterfaceStyle = swatch.userInterfaceStyle
    )
}

/**
 * This configuration is shared by the override merge below; it is separate from the loader's own
 * parser but set up the same way.
 */
private val paletteJson = Json {
    // The merged object may carry override keys that ThemeColors has no field for; this setting
    // lets decoding skip them instead of throwing.
    ignoreUnknownKeys = true
    // A value that cannot fit its field, such as a null on a non-null field that has a default,
    // falls back to that default instead of failing the decode.
    coerceInputValues = true
}

/** JvmName: the top-level withOverrides(colors, overrides) below has the same JVM signature. */
@JvmName("withOverridesExtension")
fun ThemeColors.withOverrides(overrides: Map<String, String>): ThemeColors {
    // Returns the same instance and skips the encode/decode round-trip when there is nothing to
    // merge.
    if (overrides.isEmpty()) return this
    // The colors are serialized to a JSON object so overrides can be matched by serialized field
    // name, with no per-field code.
    val base = paletteJson.encodeToJsonElement(ThemeColors.serializer(), this).jsonObject
    // Map addition lets a right-hand entry replace an existing key, so an override such as
    // "primary" to "#FF0000" wins over the theme's primary. Every override value goes in as a JSON
    // string primitive.
    val merged = base + overrides.mapValues { JsonPrimitive(it.value) }
    // Decoding rebuilds a ThemeColors from the merged object; keys that match no field are dropped
    // by paletteJson.
    return paletteJson.decodeFromJsonElement(ThemeColors.serializer(), JsonObject(merged))
}

/*
============================================================================
 Desktop Theme Loader
 Parses ThemeJson from desktop resources and converts it to Compose
 ColorScheme, Typography, Shapes and extended theme types.
 Loads custom fonts from classpath resources.
============================================================================
*/
object DesktopThemeLoader {
    /**
     * Builds one Font per path/weight pair and uses the resource path as the font's identity. If
     * anything throws while building any font, the whole family falls back to FontFamily.Default,
     * not only the failing face.
     */
    private fun loadFontFamily(vararg paths: Pair<String, FontWeight>): FontFamily {
        return try {
            val fonts = paths.map { (path, weight) ->
                // Read bytes within Java class context and pass to the Font constructor
                val bytes = DesktopThemeLoader::class.java.classLoader.getResourceAsStream(path)
                    ?.use { it.readBytes() } ?: byteArrayOf()
                // When a resource is missing, its bytes are an empty array, and the Font is still
                // built from them.
                Font(
                    identity = path,
                    data = bytes,
                    weight = weight
                )
            }
            // The faces are combined into one family, so Compose picks the face registered for the
            // weight a TextStyle asks for.
            FontFamily(*fonts.toTypedArray())
        } catch (e: Exception) {
            // Fall back to the default family if loading fails
            FontFamily.Default
        }
    }

    // Cache loaded font families to avoid re-parsing TTF/OTF files on every theme apply
    private val fontFamilyCache = mutableMapOf<String, FontFamily>()

    /**
     * Loaded once, on the first theme whose fontDesign is "rounded"; later reads reuse the same
     * family.
     */
    private val ROBOTO_ROUND_FAMILY: FontFamily by lazy {
        loadFontFamily("font/roboto_round_regular.ttf" to FontWeight.Normal)
    }

    /**
     * Keys are font names exactly as theme JSON writes them, matched case-sensitively. Values are
     * lambdas, so no font file is read until resolveFont invokes one. A name with no entry here
     * resolves to null, and the caller then uses its own fallback family.
     */
    private val FONT_MAP: Map<String, () -> FontFamily?> = mapOf(
        "GeogrotesqueTRIAL-Rg" to {
            // Three files fill the Normal, Medium and Bold weights of one family.
            loadFontFamily(
                "font/geogrotesque_rg.otf" to FontWeight.Normal,
                "font/geogrotesque_md.otf" to FontWeight.Medium,
                "font/geogrotesque_bd.otf" to FontWeight.Bold
            )
        },
        "GeogrotesqueTRIAL-Md" to {
            // The medium file acts as the Normal weight here, and the bold file serves Bold.
            loadFontFamily(
                "font/geogrotesque_md.otf" to FontWeight.Normal,
                "font/geogrotesque_bd.otf" to FontWeight.Bold
            )
        },

        "Swiss721BT-BoldCondensed" to {
            // Only a Bold face is registered, so text at other weights still uses this file, as it
            // is the only face in the family.
            loadFontFamily("font/swiss721bt_boldcondensed.ttf" to FontWeight.Bold)
        },

        "TrasandinaW03-Book" to {
            loadFontFamily("font/trasandinaw03_book.ttf" to FontWeight.Normal)
        },
        "Akhand-Extrabold" to {
            // The same file is registered for Normal and Bold, so bold text stays in the
            // extra-bold face.
            loadFontFamily(
                "font/akhand_extrabold.otf" to FontWeight.Normal,
                "font/akhand_extrabold.otf" to FontWeight.Bold
            )
        },
        "Akhand-Bold" to {
            // Each Akhand variant uses its named file as Normal and the next heavier file for
            // Bold.
            loadFontFamily(
                "font/akhand_bold.otf" to FontWeight.Normal,
                "font/akhand_extrabold.otf" to FontWeight.Bold
            )
        },
        "Akhand-Regular" to {
            loadFontFamily(
                "font/akhand_regular.otf" to FontWeight.Normal,
                "font/akhand_bold.otf" to FontWeight.Bold
            )
        },
        "Akhand-Semilight" to {
            // The semilight face is Normal here, and the regular file serves Bold.
            loadFontFamily(
                "font/akhand_semilight.otf" to FontWeight.Normal,
                "font/akhand_regular.otf" to FontWeight.Bold
            )
        },
        "Figural Std Medium" to {
            // Three spellings of this name map to the same file; each key loads and caches its own
            // family.
            loadFontFamily("font/figural_std_medium.otf" to FontWeight.Normal)
        },
        "Figural-Medium" to {
            loadFontFamily("font/figural_std_medium.otf" to FontWeight.Normal)
        },
        "FiguralStd-Medium" to {
            loadFontFamily("font/figural_std_medium.otf" to FontWeight.Normal)
        },
        "MinionPro-Regular" to {
            loadFontFamily("font/minionpro_regular.otf" to FontWeight.Normal)
        },
        "ConduitITCStd-Regular" to {
            // This family pairs the regular file as Normal with the light file as Light.
            loadFontFamily(
                "font/conduit_itc.ttf" to FontWeight.Normal,
                "font/conduititc_light.ttf" to FontWeight.Light
            )
        },
        "ConduitITC-Light" to {
            // The light file is Normal here and the regular file is Medium, the reverse pairing of
            // the entry above.
            loadFontFamily(
                "font/conduititc_light.ttf" to FontWeight.Normal,
                "font/conduit_itc.ttf" to FontWeight.Medium
            )
        },

        "CaslonAntique" to {
            loadFontFamily(
                "font/caslonantique_regular.ttf" to FontWeight.Normal,
                "font/caslonantique_bold.ttf" to FontWeight.Bold
            )
        },
        "CaslonAntique-Bold" to {
            // The bold file serves as the Normal weight, so plain text in this family already
            // renders bold.
            loadFontFamily("font/caslonantique_bold.ttf" to FontWeight.Normal)
        },
        "Blackmoor" to {
            loadFontFamily("font/blackmoor_plain.otf" to FontWeight.Normal)
        },
        "BlackmoorPlain" to {
            loadFontFamily("font/blackmoor_plain.otf" to FontWeight.Normal)
        },

        "OldClaudeLP" to {
            loadFontFamily("font/old_claude_lp_regular.ttf" to FontWeight.Normal)
        },

        "FragmentMono-Regular" to {
            loadFontFamily("font/fragmentmono_regular.ttf" to FontWeight.Normal)
        },
        "Monocraft" to {
            loadFontFamily("font/monocraft.ttf" to FontWeight.Normal)
        },

        "Ringbearer" to {
            loadFontFamily("font/ringbearer.ttf" to FontWeight.Normal)
        },

        "Middleearth" to {
            loadFontFamily("font/middleearth.ttf" to FontWeight.Normal)
        },

        "Gunplay" to {
            // Lower- and mixed-case keys exist side by side because the lookup is case-sensitive.
            loadFontFamily("font/gunplay.ttf" to FontWeight.Normal)
        },
        "gunplay" to {
            loadFontFamily("font/gunplay.ttf" to FontWeight.Normal)
        },

        "CinzelDecorative-Regular" to {
            loadFontFamily("font/cinzeldecorative_regular.ttf" to FontWeight.Normal)
        },

        "Creepster-Regular" to {
            loadFontFamily("font/creepster_regular.ttf" to FontWeight.Normal)
        },

        "MetalMania-Regular" to {
            loadFontFamily("font/metalmania_regular.ttf" to FontWeight.Normal)
        },
        "OldrichiumITCStd" to {
            loadFontFamily("font/oldrichium_standard.otf" to FontWeight.Normal)
        },

        "Winner-CondRegular" to {
            loadFontFamily("font/winner_condregular.ttf" to FontWeight.Normal)
        },
        "winner_condregular" to {
            loadFontFamily("font/winner_condregular.ttf" to FontWeight.Normal)
        },

        "PornstarAcademy" to {
            loadFontFamily("font/pornstaracademy.ttf" to FontWeight.Normal)
        },
        "pornstaracademy" to {
            loadFontFamily("font/pornstaracademy.ttf" to FontWeight.Normal)
        },

        "Gamestation-Display" to {
            loadFontFamily("font/gamestationdisplay.otf" to FontWeight.Normal)
        },
        "GamestationDisplay" to {
            loadFontFamily("font/gamestationdisplay.otf" to FontWeight.Normal)
        },

        "EmotionEngine" to {
            loadFontFamily("font/emotionengine.ttf" to FontWeight.Normal)
        },

        "SatansMinions" to {
            loadFontFamily("font/satans_minions.ttf" to FontWeight.Normal)
        },

        "Vermin-Vibes" to {
            loadFontFamily("font/vermin_vibes_regular.ttf" to FontWeight.Normal)
        },

        "MadouFutoMaruGothic" to {
            loadFontFamily("font/madoufutomarugothic.ttf" to FontWeight.Normal)
        },

        "SpaceMono-Regular" to {
            loadFontFamily(
                "font/spacemono_regular.ttf" to FontWeight.Normal,
                "font/spacemono_bold.ttf" to FontWeight.Bold
            )
        },
        "SpaceMono-Bold" to {
            // As with the other bold-named entries, the bold file is registered as Normal.
            loadFontFamily("font/spacemono_bold.ttf" to FontWeight.Normal)
        },
        "StarcraftNormal" to {
            loadFontFamily("font/starcraft_normal.ttf" to FontWeight.Normal)
        },
        "CarolGothic" to {
            loadFontFamily("font/carol_gothic.ttf" to FontWeight.Normal)
        },
        "Carol Gothic" to {
            loadFontFamily("font/carol_gothic.ttf" to FontWeight.Normal)
        },

        "EBGaramond-Regular" to {
            loadFontFamily(
                "font/eb_garamond_regular.ttf" to FontWeight.Normal,
                "font/eb_garamond_bold.ttf" to FontWeight.Bold
            )
        },
        "EB Garamond" to {
            loadFontFamily(
                "font/eb_garamond_regular.ttf" to FontWeight.Normal,
                "font/eb_garamond_bold.ttf" to FontWeight.Bold
            )
        }
    )

    // Json configuration that ignores unknown keys and coerces invalid values
    private val json = Json { 
        // This lets theme files carry fields that ThemeJson does not declare without failing the
        // parse.
        ignoreUnknownKeys = true
        // Invalid values for fields that have defaults decode as those defaults instead of raising
        // an error.
        coerceInputValues = true
    }

    /**
     * Resolves a theme font name to a family, or returns null so the caller can choose its
     * fallback.
     */
    private fun resolveFont(fontName: String?): FontFamily? {
        // A null name, or any name that starts with "Roboto", is left to the caller's fallback
        // rather than looked up in the table.
        if (fontName == null || fontName.startsWith("Roboto")) return null
        // A cache hit returns the family built on an earlier call without reading any font bytes
        // again.
        fontFamilyCache[fontName]?.let { return it }
        // Only names found in FONT_MAP are cached. A family that fell back to FontFamily.Default
        // in loadFontFamily is cached too, so a failed load is not retried.
        return FONT_MAP[fontName]?.invoke()?.also { fontFamilyCache[fontName] = it }
    }

    /**
     * Loads a specific theme by key.
     */
    fun loadTheme(themeKey: String): ThemeJson? {
        // A missing resource and a parse failure both yield null; only the parse-failure path
        // prints a stack trace.
        return try {
            // The key maps straight to a resource path, so the key "abc" reads themes/abc.json
            // from the classpath root.
            val inputStream = this::class.java.classLoader.getResourceAsStream("themes/$themeKey.json")
            if (inputStream != null) {
                // use closes the reader, and with it the resource stream, after the text is read.
                val jsonString = inputStream.bufferedReader().use { it.readText() }
                json.decodeFromString<ThemeJson>(jsonString)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Converts ThemeJson to Compose ColorScheme.
     * Uses the styleOverride parameter, if given, to select which color set to use.
     */
    fun applyTheme(
        theme: ThemeJson, 
        isDarkMode: Boolean = true,
        paletteOverride: Map<String, String> = emptyMap(),
        styleOverride: String? = null
    ): ColorScheme {
        // A non-null styleOverride replaces the theme's own userInterfaceStyle, so the user can
        // force light or dark on any theme.
        val appearance = styleOverride ?: theme.appearance.userInterfaceStyle
        
        // "light" always uses the light set, even in dark mode. "dark" uses colorsDark when it
        // exists and the light set otherwise. Any other value follows isDarkMode.
        // getExtendedColors repeats this choice, and the two must stay in step so extended colors
        // match the scheme.
        val selectedColors = when (appearance) {
            "light" -> theme.colors
            "dark" -> theme.colorsDark ?: theme.colors
            else -> if (isDarkMode) (theme.colorsDark ?: theme.colors) else theme.colors
        }
        
        // Apply palette overrides if present
        val finalColors = withOverrides(selectedColors, paletteOverride)
        
        // Determine scheme type for Compose
        val useDarkTheme = when (appearance) {
            "light" -> false
            "dark" -> true
            else -> isDarkMode
        }

        // The Compose scheme type follows the same appearance rule as the color set. For example,
        // a "light" theme gets a light scheme even when isDarkMode is true.
        return if (useDarkTheme) {
                // Any slot that parseColor cannot read becomes Color.Unspecified. Slots not passed
                // here keep the Compose dark-scheme defaults.
                darkColorScheme(
                primary = parseColor(finalColors.primary),
                onPrimary = parseColor(finalColors.onPrimary),
                primaryContainer = parseColor(finalColors.primaryContainer),
                onPrimaryContainer = parseColor(finalColors.onPrimaryContainer),
                inversePrimary = parseColor(finalColors.inversePrimary ?: finalColors.primary),

                secondary = parseColor(finalColors.secondary),
                onSecondary = parseColor(finalColors.onSecondary),
                secondaryContainer = parseColor(finalColors.secondaryContainer),
                onSecondaryContainer = parseColor(finalColors.onSecondaryContainer),

                tertiary = parseColor(finalColors.tertiary ?: finalColors.secondary),
                onTertiary = parseColor(finalColors.onTertiary ?: finalColors.onSecondary),
                tertiaryContainer = parseColor(finalColors.tertiaryContainer ?: finalColors.secondaryContainer),
                onTertiaryContainer = parseColor(finalColors.onTertiaryContainer ?: finalColors.onSecondaryContainer),

                error = finalColors.error?.let { parseColor(it) } ?: Color(0xFFFFB4A9),
                onError = finalColors.onError?.let { parseColor(it) } ?: Color(0xFF680003),
                errorContainer = finalColors.errorContainer?.let { parseColor(it) } ?: Color(0xFF930006),
                onErrorContainer = finalColors.onErrorContainer?.let { parseColor(it) } ?: Color(0xFFFFDAD4),

                background = parseColor(finalColors.background),
                onBackground = parseColor(finalColors.onBackground),
                surface = parseColor(finalColors.surface),
                onSurface = parseColor(finalColors.onSurface),
                surfaceVariant = parseColor(finalColors.surfaceVariant),
                onSurfaceVariant = parseColor(finalColors.onSurfaceVariant),
                inverseSurface = parseColor(finalColors.inverseSurface ?: finalColors.onBackground),
                inverseOnSurface = parseColor(finalColors.inverseOnSurface ?: finalColors.background),

                outline = parseColor(finalColors.outline),
            )
        } else {
            // The light branch keeps the same borrowing rules as the dark one but has its own
            // fixed error colors.
            lightColorScheme(
                primary = parseColor(finalColors.primary),
                onPrimary = parseColor(finalColors.onPrimary),
                primaryContainer = parseColor(finalColors.primaryContainer),
                onPrimaryContainer = parseColor(finalColors.onPrimaryContainer),
                inversePrimary = parseColor(finalColors.inversePrimary ?: finalColors.primary),

                secondary = parseColor(finalColors.secondary),
                onSecondary = parseColor(finalColors.onSecondary),
                secondaryContainer = parseColor(finalColors.secondaryContainer),
                onSecondaryContainer = parseColor(finalColors.onSecondaryContainer),

                tertiary = parseColor(finalColors.tertiary ?: finalColors.secondary),
                onTertiary = parseColor(finalColors.onTertiary ?: finalColors.onSecondary),
                tertiaryContainer = parseColor(finalColors.tertiaryContainer ?: finalColors.secondaryContainer),
                onTertiaryContainer = parseColor(finalColors.onTertiaryContainer ?: finalColors.onSecondaryContainer),

                error = finalColors.error?.let { parseColor(it) } ?: Color(0xFFBA1B1B),
                onError = finalColors.onError?.let { parseColor(it) } ?: Color(0xFFFFFFFF),
                errorContainer = finalColors.errorContainer?.let { parseColor(it) } ?: Color(0xFFFFDAD4),
                onErrorContainer = finalColors.onErrorContainer?.let { parseColor(it) } ?: Color(0xFF410001),

                background = parseColor(finalColors.background),
                onBackground = parseColor(finalColors.onBackground),
                surface = parseColor(finalColors.surface),
                onSurface = parseColor(finalColors.onSurface),
                surfaceVariant = parseColor(finalColors.surfaceVariant),
                onSurfaceVariant = parseColor(finalColors.onSurfaceVariant),
                inverseSurface = parseColor(finalColors.inverseSurface ?: finalColors.onBackground),
                inverseOnSurface = parseColor(finalColors.inverseOnSurface ?: finalColors.background),

                outline = parseColor(finalColors.outline),
            )
        }
    }

    /**
     * Converts ThemeJson typography to Compose Typography.
     */
    fun getTypography(theme: ThemeJson): Typography {
        // fontDesign picks the base family that every text role falls back to. An unknown or
        // missing value gives FontFamily.Default.
        val baseFontFamily = when(theme.typography.fontDesign) {
            "monospaced", "monospace" -> FontFamily.Monospace
            "serif" -> FontFamily.Serif
            "cursive" -> FontFamily.Cursive
            "rounded" -> ROBOTO_ROUND_FAMILY
            else -> FontFamily.Default
        }

        // Resolve local fonts or fallback to base
        val bodyFont = resolveFont(theme.typography.bodyFont) ?: if (theme.typography.monospaced) FontFamily.Monospace else baseFontFamily
        // Title and subhead fall back to the base family, while secondary and caption below fall
        // back to the resolved body font.
        val titleFont = resolveFont(theme.typography.titleFont) ?: baseFontFamily
        val subheadFont = resolveFont(theme.typography.subheadFont) ?: baseFontFamily
        val secondaryFont = resolveFont(theme.typography.secondaryFont) ?: bodyFont
        val captionFont = resolveFont(theme.typography.caption2Font) ?: bodyFont

        // Body and title sizes default to 14 and 16. The body, title and label sizes below are
        // derived from these bases, while the display and headline sizes are fixed.
        val baseSize = theme.typography.bodyFontSize?.toFloat() ?: 14f
        // For example, a titleFontSize of 20 gives titleLarge 27.5sp, titleMedium 20sp and
        // titleSmall 17.5sp.
        val titleBase = theme.typography.titleFontSize?.toFloat() ?: 16f

        // One theme lineHeight, when set, replaces the default line height of every style, from
        // 57sp display text down to 11sp labels.
        return Typography(
            displayLarge = TextStyle(fontSize = 57.sp, fontFamily = titleFont, lineHeight = theme.typography.lineHeight?.sp ?: 64.sp),
            displayMedium = TextStyle(fontSize = 45.sp, fontFamily = titleFont, lineHeight = theme.typography.lineHeight?.sp ?: 52.sp),
            displaySmall = TextStyle(fontSize = 36.sp, fontFamily = titleFont, lineHeight = theme.typography.lineHeight?.sp ?: 44.sp),
            headlineLarge = TextStyle(fontSize = 32.sp, fontFamily = titleFont, lineHeight = theme.typography.lineHeight?.sp ?: 40.sp),
            headlineMedium = TextStyle(fontSize = 28.sp, fontFamily = titleFont, lineHeight = theme.typography.lineHeight?.sp ?: 36.sp),
            headlineSmall = TextStyle(fontSize = 24.sp, fontFamily = titleFont, lineHeight = theme.typography.lineHeight?.sp ?: 32.sp),
            titleLarge = TextStyle(fontSize = (titleBase * 1.375f).sp, fontFamily = titleFont, lineHeight = theme.typography.lineHeight?.sp ?: 28.sp),
            titleMedium = TextStyle(fontSize = titleBase.sp, fontFamily = subheadFont, lineHeight = theme.typography.lineHeight?.sp ?: 24.sp),
            titleSmall = TextStyle(fontSize = (titleBase * 0.875f).sp, fontFamily = subheadFont, lineHeight = theme.typography.lineHeight?.sp ?: 20.sp),
            bodyLarge = TextStyle(fontSize = (baseSize * 1.143f).sp, fontFamily = bodyFont, lineHeight = theme.typography.lineHeight?.sp ?: 24.sp),
            bodyMedium = TextStyle(fontSize = baseSize.sp, fontFamily = bodyFont, lineHeight = theme.typography.lineHeight?.sp ?: 20.sp),
            bodySmall = TextStyle(fontSize = (baseSize * 0.857f).sp, fontFamily = bodyFont, lineHeight = theme.typography.lineHeight?.sp ?: 16.sp),
            labelLarge = TextStyle(fontSize = 14.sp, fontFamily = secondaryFont, lineHeight = theme.typography.lineHeight?.sp ?: 20.sp),
            labelMedium = TextStyle(fontSize = 12.sp, fontFamily = captionFont, lineHeight = theme.typography.lineHeight?.sp ?: 16.sp),
            labelSmall = TextStyle(fontSize = 11.sp, fontFamily = captionFont, lineHeight = theme.typography.lineHeight?.sp ?: 16.sp),
        )
    }

    /**
     * Gets the layout type from theme.
     */
    fun getLayout(theme: ThemeJson): StatisticsLayout {
        // Delegates to StatisticsLayout using the theme's layout type, as getExtendedLayout does
        // for its own type.
        return StatisticsLayout.forThemeLayoutType(theme.layout.type)
    }

    /**
     * Gets the extended theme colors.
     */
    fun getExtendedColors(
        theme: ThemeJson, 
        isDarkMode: Boolean = true,
        paletteOverride: Map<String, String> = emptyMap(),
        styleOverride: String? = null
    ): ForcesExtendedColors {
        // This must match applyTheme's selection, so a given theme, mode and override produce the
        // same color set in both places.
        val appearance = styleOverride ?: theme.appearance.userInterfaceStyle
        val selectedColors = when (appearance) {
            "light" -> theme.colors
            "dark" -> theme.colorsDark ?: theme.colors
            else -> if (isDarkMode) (theme.colorsDark ?: theme.colors) else theme.colors
        }
        
        // Called with two arguments, so this resolves to the top-level copy-based helper, as
        // applyTheme's call does. Only its listed keys take effect.
        val finalColors = withOverrides(selectedColors, paletteOverride)
        // neutral defaults to gray and link to the primary color. notes and customNames stay null
        // when the theme omits them.
        return ForcesExtendedColors(
            neutral = finalColors.neutral?.let { parseColor(it) } ?: Color.Gray,
            link = finalColors.link?.let { parseColor(it) } ?: parseColor(finalColors.primary),
            notes = finalColors.notes?.let { parseColor(it) },
            customNames = finalColors.customNames?.let { parseColor(it) },
        )
    }

    /**
     * Gets the extended theme font info.
     */
    fun getExtendedFontInfo(theme: ThemeJson): ForcesExtendedFontInfo {
        // Null when the theme names no link font, names a Roboto font or names one missing from
        // the font table.
        val linkFamily = resolveFont(theme.typography.linkFont)
        // hasFontSupport is always true here. linkFontSize stays null when unset, rather than
        // taking a default.
        return ForcesExtendedFontInfo(
            hasFontSupport = true,
            monospaced = theme.typography.monospaced,
            linkFont = linkFamily,
            linkFontSize = theme.typography.linkFontSize?.toFloat(),
            linkAllCaps = theme.typography.linkAllCaps,
            showFooter = theme.appearance.showW40k11eFooter,
        )
    }

    /**
     * Gets the extended theme layout info.
     */
    fun getExtendedLayout(theme: ThemeJson): ForcesExtendedLayout {
        // Uses the same layout type as getLayout, so the two results describe the same theme
        // layout.
        return ForcesExtendedLayout.forThemeLayoutType(theme.layout.type)
    }

    /**
     * Converts ThemeJson to Compose Shapes.
     * Extracts corner radii from the theme's ThemeShapes, or falls back to defaults.
     */
    fun getShapes(theme: ThemeJson): Shapes {
        // With no shapes block at all, every size uses the Compose default Shapes.
        val shapesData = theme.shapes ?: return Shapes() // Fallback to Compose defaults
        // With a shapes block, each missing size gets its own default in dp. For example,
        // {"small":2} gives small 2dp, medium 12dp and the others their defaults.
        return Shapes(
            extraSmall = RoundedCornerShape((shapesData.extraSmall ?: 4).dp),
            small = RoundedCornerShape((shapesData.small ?: 8).dp),
            medium = RoundedCornerShape((shapesData.medium ?: 12).dp),
            large = RoundedCornerShape((shapesData.large ?: 16).dp),
            extraLarge = RoundedCornerShape((shapesData.extraLarge ?: 24).dp),
        )
    }

    /**
     * Parse color string (RGB or ARGB hex format) to Compose Color.
     */
    private fun parseColor(colorString: String?): Color {
        // The literal text "null" counts as missing, as does a real null, so both give
        // Color.Unspecified.
        if (colorString == null || colorString == "null") {
            return Color.Unspecified
        }
        // The leading # is optional, so "336699" and "#336699" parse the same way.
        val hex = colorString.removePrefix("#")
        return try {
            // Text that is not hex makes toLong throw, and the catch below turns that into
            // Color.Unspecified.
            val value = hex.toLong(16)
            // Six digits are RGB, and full alpha is OR-ed in: "#336699" becomes 0xFF336699. Any
            // other length is taken as the ARGB value as given, so "#80336699" keeps its 0x80
            // alpha.
            if (hex.length == 6) {
                Color(0xFF000000L or value)
            } else {
                Color(value)
            }
        } catch (e: Exception) {
            // Fallback if string is not valid hex
            Color.Unspecified
        }
    }

}

/**
 * Helper to merge user color overrides on top of a ThemeColors object.
 */
fun withOverrides(colors: ThemeColors, overrides: Map<String, String>): ThemeColors {
    // Returns the same instance when there are no overrides.
    if (overrides.isEmpty()) return colors
    // Only these twenty keys are read, so any other key in overrides has no effect here. An
    // override takes effect only when its key is present in the map.
    return colors.copy(
        primary = overrides["primary"] ?: colors.primary,
        onPrimary = overrides["onPrimary"] ?: colors.onPrimary,
        primaryContainer = overrides["primaryContainer"] ?: colors.primaryContainer,
        onPrimaryContainer = overrides["onPrimaryContainer"] ?: colors.onPrimaryContainer,
        secondary = overrides["secondary"] ?: colors.secondary,
        onSecondary = overrides["onSecondary"] ?: colors.onSecondary,
        secondaryContainer = overrides["secondaryContainer"] ?: colors.secondaryContainer,
        onSecondaryContainer = overrides["onSecondaryContainer"] ?: colors.onSecondaryContainer,
        tertiary = overrides["tertiary"] ?: colors.tertiary,
        onTertiary = overrides["onTertiary"] ?: colors.onTertiary,
        background = overrides["background"] ?: colors.background,
        onBackground = overrides["onBackground"] ?: colors.onBackground,
        surface = overrides["surface"] ?: colors.surface,
        onSurface = overrides["onSurface"] ?: colors.onSurface,
        surfaceVariant = overrides["surfaceVariant"] ?: colors.surfaceVariant,
        onSurfaceVariant = overrides["onSurfaceVariant"] ?: colors.onSurfaceVariant,
        error = overrides["error"] ?: colors.error,
        onError = overrides["onError"] ?: colors.onError,
        outline = overrides["outline"] ?: colors.outline,
        neutral = overrides["neutral"] ?: colors.neutral,
    )
}
