package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState

/**
 * Processes a pending open-settings intent. If the settings window is already
 * open, increments the focus request counter so it re-focuses; otherwise opens
 * it.
 */
internal suspend fun openPendingSettings(
    pendingSettingsValue: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    settingsFocusRequest: MutableState<Int>,
) {
    // Does nothing unless a settings request is pending.
    if (!pendingSettingsValue.value) return
    pendingOpenSettings.value = false
    // Bumping the counter gives it a new value on every repeat request, so observers can re-focus
    // the window that is already open.
    if (showSettings.value) {
        // Already open — re-focus it.
        settingsFocusRequest.value++
    } else {
        showSettings.value = true
    }
}
