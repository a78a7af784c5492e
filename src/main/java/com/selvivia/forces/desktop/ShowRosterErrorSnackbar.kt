/*
 * Shows a short snackbar reporting that a roster couldn't be prepared for ListForge.
 */
package com.selvivia.forces.desktop

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showRosterErrorSnackbar(snackbarHostState: SnackbarHostState) {
    // Dismissed first so the new message isn't queued behind one already showing.
    snackbarHostState.currentSnackbarData?.dismiss()
    snackbarHostState.showSnackbar(
        message = "Couldn't prepare this roster for ListForge.",
        duration = SnackbarDuration.Short
    )
}
