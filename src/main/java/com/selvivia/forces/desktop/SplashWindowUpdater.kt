package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Hides the splash window once any roster window has been opened.
 */
private suspend fun hideSplashIfRosterOpen(
    rosterWindows: SnapshotStateList<RosterWindow>,
    showSplashWindow: MutableState<Boolean>,
) {
    // Only ever hides. Nothing here shows the splash again if every roster closes.
    if (rosterWindows.isNotEmpty()) {
        showSplashWindow.value = false
    }
}
