/*
 * Runs the suspend repository call first and writes the Compose state only after that call returns
 * without throwing.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster

// Unpublishes the roster, then clears its share token in the synced state; failures are only logged.
internal suspend fun unpublishSyncedRoster(
    repository: SharedSyncedRosterRepository,
    synced: SyncedRoster,
    syncedState: MutableState<SyncedRostersLoadState>
) {
    try {
        repository.unpublish(synced.summary.id)
    } catch (e: Exception) {
        ForcesLog.d("[Splash] Synced roster unpublish failed: ${e.message}")
        // Returning here keeps the old share token when the remote call threw.
        return
    }
    try {
        // A non-Loaded state is written back unchanged, since updateRoster returns it as is.
        syncedState.value = syncedState.value.updateShareToken(synced.summary.id, null)
    } catch (e: Exception) {
        ForcesLog.d("[Splash] Synced roster unpublish failed: ${e.message}")
    }
}
