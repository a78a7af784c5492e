/*
 * Used as a no-argument callback: invoking it saves the bound theme's key to the settings
 * repository, then logs a theme_selected event with that same key.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.ThemeOption

/** Applies a theme choice and logs the selection. */
internal class ThemeSelection(
    private val settingsRepository: SettingsRepository,
    private val theme: ThemeOption,
) : () -> Unit {
    override fun invoke() {
        settingsRepository.setTheme(theme.key)
        desktopLogEvent("theme_selected", mapOf("theme" to theme.key))
    }
}
