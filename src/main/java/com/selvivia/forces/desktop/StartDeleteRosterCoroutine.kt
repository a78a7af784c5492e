/*
 * When saving is requested, takes the roster text from its local file or else from the repository,
 * asks for a save location and writes it on the IO dispatcher before deleting. After the
 * repository delete, the roster is dropped by id from a Loaded state; other states stay as they
 * are. In every case syncedDeletingId is reset to null.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterFileOperations
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster
import java.awt.FileDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Optionally saves the roster to a user-chosen file, then deletes it from sync and drops it from the loaded list.
suspend fun deleteSyncedRoster(saveLocally: Boolean, rosterToDelete: SyncedRoster, syncedRosterRepository: SharedSyncedRosterRepository, rosterId: String, syncedState: MutableState<SyncedRostersLoadState>, syncedDeletingId: MutableState<String?>) {
    try {
        if (saveLocally) {
            // Any failure getting the content returns early, so nothing is deleted; the finally
            // block still clears syncedDeletingId.
            val content = try {
                val cachedOnDisk: String? = rosterToDelete.localFile?.readText()
                // Only a null localFile falls through to fetchRosterContent.
                cachedOnDisk ?: syncedRosterRepository.fetchRosterContent(rosterId)
            } catch (e: Exception) {
                ForcesLog.d("[Splash] Save-before-delete fetch failed: " + e.message)
                return
            }
            val name = rosterToDelete.summary.name.ifBlank { "Roster" }
            val picked = showFileDialog("Save Roster", FileDialog.SAVE, null, RosterFileOperations.generateSafeFilename(name, "json"))
                ?: return
            withContext(Dispatchers.IO) { picked.writeText(content) }
        }
        syncedRosterRepository.deleteRoster(rosterId)
        desktopLogEvent("roster_deleted")
        // The state is read after the suspending calls, so the filter uses the list current at
        // that point.
        val host = syncedState.value
        if (host is SyncedRostersLoadState.Loaded) {
            syncedState.value = SyncedRostersLoadState.Loaded(host.rosters.filterNot { it.summary.id == rosterId })
        }
    } catch (e: Exception) {
        // A failed delete or write leaves the loaded list unchanged.
        ForcesLog.d("[Splash] Synced roster delete failed: " + e.message)
    } finally {
        syncedDeletingId.value = null
    }
}
