package com.selvivia.forces.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * Exits the application once no window remains open.
 */
private suspend fun exitIfNoWindows(
    hasAnyWindow: Boolean,
    applicationScope: ApplicationScope,
) {
    // A false value exits at once, with no confirmation or delay.
    if (!hasAnyWindow) {
        applicationScope.exitApplication()
    }
}
