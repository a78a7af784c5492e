/*
 * Downloads a synced roster through the shared repository, stores the resulting file in the load
 * state with markDownloaded, then passes the file's absolute path to onOpenFile.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster

internal suspend fun downloadSyncedRosterAndOpen(
    syncedRosterRepository: SharedSyncedRosterRepository,
    synced: SyncedRoster,
    onOpenFile: (String) -> Unit,
    syncedState: MutableState<SyncedRostersLoadState>,
    syncedDownloadingId: MutableState<String?>,
) {
    try {
        val file = syncedRosterRepository.download(synced.summary)
        syncedState.value = syncedState.value.markDownloaded(synced.summary.id, file)
        onOpenFile(file.absolutePath)
    } catch (e: Exception) {
        ForcesLog.d("[Splash] Synced roster download failed: ${e.message}")
    } finally {
        // This runs on success and on failure, so the downloading id is cleared either way;
        // setting it before the call is left to the caller.
        syncedDownloadingId.value = null
    }
}
