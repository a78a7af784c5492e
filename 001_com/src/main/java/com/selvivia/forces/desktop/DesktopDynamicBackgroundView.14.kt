package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvivia.forcesmodels.helpers.TerminalThemeHelper

/**
 * Every shared line type needs a branch here, or this when expression stops compiling.
 */
private fun convertSharedCommand(shared: TerminalThemeHelper.TerminalCommand): TerminalCommand =
    TerminalCommand(
        prefix = shared.prefix,
        text = shared.text,
        type = when (shared.type) {
            TerminalThemeHelper.TerminalLineType.COMMAND -> TerminalLineType.COMMAND
            TerminalThemeHelper.TerminalLineType.OUTPUT -> TerminalLineType.OUTPUT
            TerminalThemeHelper.TerminalLineType.COMMENT -> TerminalLineType.COMMENT
        },
        output = shared.output
    )

@Composable
private fun TerminalLineView(
    line: TerminalLine,
    config: TerminalThemeConfig,
    isCurrentLine: Boolean,
    cursorBlink: Boolean,
    currentCharIndex: Int
) {
    Row(
        verticalAlignment = Alignment.Top
    ) {
        // Prompt
        if (line.prefix.isNotEmpty()) {
            Text(
                text = line.prefix,
                color = config.promptColor,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        
        // Command text
        val displayText = if (isCurrentLine) {
            // take() returns the whole text once the index passes its length but throws on a
            // negative index, so currentCharIndex must not go below zero.
            line.text.take(currentCharIndex)
        } else {
            line.text
        }
        
        Text(
            text = displayText,
            color = when (line.type) {
                TerminalLineType.COMMAND -> config.commandColor
                TerminalLineType.OUTPUT -> config.outputColor
                // The alpha replaces the colour's own alpha, so the 0.6 set in the ide config
                // becomes 0.7 here.
                TerminalLineType.COMMENT -> config.commentColor.copy(alpha = 0.7f)
            },
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
        
        // Cursor
        if (isCurrentLine && currentCharIndex < line.text.length) {
            // The cursor appears only while the current line is still being typed. When blinked
            // off it turns transparent instead of being removed, so the row keeps its width and
            // the text doesn't shift.
            Box(
                modifier = Modifier
                    .width(7.dp)
                    .height(14.dp)
                    .background(
                        if (cursorBlink) config.cursorColor.copy(alpha = 0.8f)
                        else Color.Transparent
                    )
            )
        }
    }
}

/**
 * Listing the same colour twice makes the gradient a flat fill.
 */
private fun ideTerminalThemeConfig(scheme: ColorScheme): TerminalThemeConfig = TerminalThemeConfig(
    backgroundGradient = listOf(
        scheme.background,
        scheme.background
    ),
    commandColor = scheme.primary,
    outputColor = scheme.onSurface,
    commentColor = scheme.onSurface.copy(alpha = 0.6f),
    promptColor = scheme.outline,
    cursorColor = scheme.primary,
    accentColor = scheme.tertiary,
    commands = TerminalThemeHelper.commandsForTheme("ide").map { convertSharedCommand(it) }
)
