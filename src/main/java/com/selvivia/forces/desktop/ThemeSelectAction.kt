/*
 * No-argument action that, on each call, stores the chosen theme's key through the settings
 * repository.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.ThemeOption

class ThemeSelectAction(
    private val settingsRepository: SettingsRepository,
    private val theme: ThemeOption
) : () -> Unit {
    override fun invoke() {
        settingsRepository.setTheme(theme.key)
    }
}
