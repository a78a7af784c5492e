package com.selvivia.forces.desktop

import androidx.compose.ui.graphics.Color

/** Terminal theme configuration */
internal data class TerminalThemeConfig(
    val backgroundColors: List<Color>,
    val commandColor: Color,
    val outputColor: Color,
    val commentColor: Color,
    val promptColor: Color,
    val cursorColor: Color,
    val accentColor: Color,
    val terminalCommands: List<TerminalCommand>
)
