package com.selvivia.forces.desktop

import androidx.compose.ui.graphics.Color

/** Terminal theme configuration */
internal data class TerminalThemeConfig(
    val backgroundColors: List<Color>,
    val promptColor: Color,
    val commandColor: Color,
    val outputColor: Color,
    val commentColor: Color,
    val cursorColor: Color,
    val accentColor: Color,
    val terminalCommands: List<TerminalCommand>
)
