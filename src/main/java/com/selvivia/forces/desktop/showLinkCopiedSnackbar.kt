/*
 * Shows a brief "Link copied" snackbar.
 */
package com.selvivia.forces.desktop

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showLinkCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    // Dismissing any visible snackbar first lets this one appear at once instead of queueing
    // behind it.
    snackbarHostState.currentSnackbarData?.dismiss()
    snackbarHostState.showSnackbar(
        message = "Link copied",
        withDismissAction = false,
        duration = SnackbarDuration.Short,
    )
}
