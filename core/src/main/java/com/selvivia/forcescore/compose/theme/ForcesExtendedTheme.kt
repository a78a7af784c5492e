package com.selvivia.forcescore.compose.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.selvivia.forcesmodels.GameSystem

/**
 * Theme colours Material 3 has no slot for. [primary] and [secondary] mirror the user's tint
 * overrides; null [notes] and [customNames] mean "use the scheme's own colour".
 */
data class ForcesExtendedColors(
    val neutral: Color = Color.Gray,
    val link: Color = Color.Unspecified,
    val notes: Color? = null,
    val customNames: Color? = null,
    val primary: Color = Color.Unspecified,
    val secondary: Color = Color.Unspecified,
)

/** A theme's typography choices beyond Material's: link styling, monospace, the footer. */
data class ForcesExtendedFontInfo(
    val hasFontSupport: Boolean = false,
    val monospaced: Boolean = false,
    val linkFont: FontFamily? = null,
    val linkFontSize: Float? = null,
    val linkAllCaps: Boolean = false,
    val showFooter: Boolean = false,
) {
    /** Notes follow the theme's monospace choice. */
    val notesMonospaced: Boolean get() = monospaced
}

/** Whose official datasheet look a theme copies; null is the app's own layout. */
data class ForcesExtendedLayout(val gameSystem: GameSystem? = null) {
    companion object {
        /** A theme JSON's `layout.type` is a game system name, e.g. "warhammer40k10thEdition". */
        fun forThemeLayoutType(type: String) = ForcesExtendedLayout(GameSystem.entries.firstOrNull { it.name == type })
    }
}

val LocalForcesExtendedColors = staticCompositionLocalOf { ForcesExtendedColors() }
val LocalForcesExtendedFontInfo = staticCompositionLocalOf { ForcesExtendedFontInfo() }
val LocalForcesExtendedLayout = staticCompositionLocalOf { ForcesExtendedLayout() }

val MaterialTheme.forcesExtendedColors: ForcesExtendedColors
    @Composable @ReadOnlyComposable get() = LocalForcesExtendedColors.current

val MaterialTheme.forcesExtendedFontInfo: ForcesExtendedFontInfo
    @Composable @ReadOnlyComposable get() = LocalForcesExtendedFontInfo.current
