package com.selvivia.forces.desktop

import androidx.compose.ui.graphics.Color
import com.selvivia.forcesmodels.ThemeOption
import com.selvivia.forcesmodels.helpers.TerminalThemeHelper

// Terminal colours and commands for each theme; any other theme falls back to Solarized.
private fun getTerminalThemeConfig(theme: ThemeOption): TerminalThemeConfig =
    when (theme) {
        // The else branch falls back to this one, so this branch must never itself recurse, or
        // unknown themes would loop forever.
        ThemeOption.SOLARIZED -> TerminalThemeConfig(
            listOf(Color(0xFF002B36), Color(0xFF002B36)),
            Color(0xFF859900),
            Color(0xFF839496),
            Color(0xFF586E75),
            Color(0xFF586E75),
            Color(0xFF859900),
            Color(0xFF2AA198),
            TerminalThemeHelper.commandsForTheme("solarized").map { convertSharedCommand(it) }
        )
        // Both gradient stops are equal, so the background is a flat fill. The command list is
        // rebuilt by map on every call.
        ThemeOption.GRUVBOX -> TerminalThemeConfig(
            listOf(Color(0xFF282828), Color(0xFF282828)),
            Color(0xFFB8BB26),
            Color(0xFFEBDBB2),
            Color(0xFF928374),
            Color(0xFF928374),
            Color(0xFFB8BB26),
            Color(0xFFFE8019),
            TerminalThemeHelper.commandsForTheme("gruvbox").map { convertSharedCommand(it) }
        )
        ThemeOption.DRACULA -> TerminalThemeConfig(
            listOf(Color(0xFF2E2E38), Color(0xFF2E2E38)),
            Color(0xFF50FA7B),
            Color(0xFFF8F8F2),
            Color(0xFF6272A4),
            Color(0xFF6272A4),
            Color(0xFF50FA7B),
            Color(0xFFBD93F9),
            TerminalThemeHelper.commandsForTheme("dracula").map { convertSharedCommand(it) }
        )
        // Command keys are written out per theme rather than taken from the enum name, e.g.
        // "spacedwarf" without the underscore.
        ThemeOption.SPACE_DWARF -> TerminalThemeConfig(
            listOf(Color(0xFF1A1A29), Color(0xFF1A1A29)),
            Color(0xFF5AD5F8),
            Color(0xFFE6E6E6),
            Color(0xFFFFB826),
            Color(0xFF888888),
            Color(0xFF5AD5F8),
            Color(0xFFFFB826),
            TerminalThemeHelper.commandsForTheme("spacedwarf").map { convertSharedCommand(it) }
        )
        else -> getTerminalThemeConfig(ThemeOption.SOLARIZED)
    }
