package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.ThemeSwatch
import com.selvivia.forcesmodels.ThemeSwatchColors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Keeps only string entries as the palette; missing primary/secondary/tertiary become empty. */
private fun JsonObject.toSwatchColors(): ThemeSwatchColors {
    // Numbers, booleans, nulls and nested objects are skipped, not stringified.
    val palette = entries
        .mapNotNull { (key, value) ->
            (value as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { key to it }
        }
        .toMap()
    return ThemeSwatchColors(
        primary = palette["primary"].orEmpty(),
        secondary = palette["secondary"].orEmpty(),
        tertiary = palette["tertiary"].orEmpty(),
        colors = palette
    )
}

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
 * Unknown override keys are dropped on decode instead of throwing.
 */
private val paletteJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}

fun ThemeColors.withOverrides(overrides: Map<String, String>): ThemeColors {
    // Empty overrides return this same instance, skipping the JSON round trip.
    if (overrides.isEmpty()) return this
    val base = paletteJson.encodeToJsonElement(ThemeColors.serializer(), this).jsonObject
    // Map plus lets override values replace base entries with the same key.
    val merged = base + overrides.mapValues { JsonPrimitive(it.value) }
    return paletteJson.decodeFromJsonElement(ThemeColors.serializer(), JsonObject(merged))
}
