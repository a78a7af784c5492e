package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.settings.FactionBadgeStyle

/** Whose official look unit stat blocks copy; themes pick it with their `layout.type`. */
enum class StatisticsLayout {
    Default,
    Warhammer40k10thEdition,
    WarhammerAgeOfSigmar4thEdition,
    ;

    companion object {
        /** Maps a theme JSON's `layout.type`; every other type keeps the app's own layout. */
        fun forThemeLayoutType(type: String): StatisticsLayout = when (type) {
            "warhammer40k10thEdition" -> Warhammer40k10thEdition
            "warhammerAgeOfSigmar4thEdition" -> WarhammerAgeOfSigmar4thEdition
            else -> Default
        }
    }
}

val LocalStatisticsLayout = staticCompositionLocalOf { StatisticsLayout.Default }

val LocalFactionBadgeStyle = staticCompositionLocalOf { FactionBadgeStyle.Solid }

object FactionBadgePalette {
    /** Black or white, whichever reads better on [color]. */
    fun contrastOn(color: Color): Color = if (color.luminance() > 0.5f) Color.Black else Color.White
}

/** "#RRGGBB" (opaque) or "#AARRGGBB"; the '#' is optional. Anything else is null. */
fun parseHexColorOrNull(hex: String): Color? {
    val clean = hex.trim().removePrefix("#")
    val value = clean.toLongOrNull(16) ?: return null
    return when (clean.length) {
        6 -> Color((0xFF000000L or value).toInt())
        8 -> Color(value.toInt())
        else -> null
    }
}

/** A faction name in a pill of [color], drawn in the user's [LocalFactionBadgeStyle]. */
@Composable
internal fun FactionBadge(name: String, color: Color?, modifier: Modifier = Modifier) {
    val base = color ?: MaterialTheme.colorScheme.secondaryContainer
    val shape = RoundedCornerShape(50)
    val style = LocalFactionBadgeStyle.current
    val drawn = when (style) {
        FactionBadgeStyle.Solid -> modifier.background(base, shape)
        FactionBadgeStyle.Gradient -> modifier.background(Brush.horizontalGradient(listOf(base, base.copy(alpha = 0.55f))), shape)
        FactionBadgeStyle.Outline -> modifier.border(1.dp, base, shape)
    }
    Text(
        text = name,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        color = if (style == FactionBadgeStyle.Outline) MaterialTheme.colorScheme.onSurface else FactionBadgePalette.contrastOn(base),
        modifier = drawn.padding(horizontal = 8.dp, vertical = 2.dp),
    )
}
