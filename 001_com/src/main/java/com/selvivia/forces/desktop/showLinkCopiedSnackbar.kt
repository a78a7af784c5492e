package com.selvivia.forces.desktop

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so the caller waits that long.
 */
internal suspend fun showLinkCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Link copied")
}
