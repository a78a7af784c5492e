package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState

/**
 * Processes a pending file-open request by opening the roster in a new window.
 */
private suspend fun openPendingFile(
    pending: MutableState<String?>,
    openRosterInNewWindow: (String) -> Unit,
) {
    // Null means nothing is pending. The path is passed on unchanged, with no existence check.
    val path = pending.value ?: return
    pendingOpenFile.value = null
    openRosterInNewWindow(path)
}
