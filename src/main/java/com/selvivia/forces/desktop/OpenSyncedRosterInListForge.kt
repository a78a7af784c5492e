/*
 * Opens a synced roster in ListForge. It reuses the local file or downloads one, loads it with
 * DesktopRosterLoader and turns the roster into a ListForge URL, then opens that URL in the system
 * browser. When no URL can be built, a short snackbar says so. Any other exception is logged and
 * swallowed.
 */
package com.selvivia.forces.desktop

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster
import com.selvivia.forcescore.export.ListForgeLink
import java.awt.Desktop
import java.io.File
import java.net.URI

internal suspend fun openSyncedRosterInListForge(
    synced: SyncedRoster,
    syncedRosterRepository: SharedSyncedRosterRepository,
    snackbarHostState: SnackbarHostState,
    syncedDownloadingId: MutableState<String?>,
    syncedState: MutableState<SyncedRostersLoadState>,
) {
    try {
        // Reuse the local copy unless it is stale; otherwise download a fresh one first.
        val file = synced.localFile?.takeIf { !synced.isStale() } ?: run {
            // The id is set only when a download is needed. The inner finally clears it even if
            // download throws, before the outer catch logs the error.
            syncedDownloadingId.value = synced.summary.id
            try {
                syncedRosterRepository.download(synced.summary).also { downloaded ->
                    syncedState.value =
                        syncedState.value.markDownloaded(synced.summary.id, downloaded)
                }
            } finally {
                syncedDownloadingId.value = null
            }
        }
        val url = DesktopRosterLoader.loadAny(file.absolutePath).roster
            .let(ListForgeLink::url)
        if (url != null) {
            // If the browser cannot be opened, the error is dropped silently and no snackbar is
            // shown.
            runCatching { Desktop.getDesktop().browse(URI(url)) }
        } else {
            // showSnackbar waits for any snackbar already on screen, so dismissing it first makes
            // this message appear at once.
            snackbarHostState.currentSnackbarData?.dismiss()
            snackbarHostState.showSnackbar(
                message = "Couldn't prepare this roster for ListForge.",
                withDismissAction = false,
                duration = SnackbarDuration.Short,
            )
        }
    } catch (e: Exception) {
        ForcesLog.d("[Splash] Open in ListForge failed: ${e.message}")
    }
}
