package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository

// Reloads the synced roster list, falling back to the error state on failure.
suspend fun retrySyncedRosterLoad(syncedRosterRepository: SharedSyncedRosterRepository, syncedState: MutableState<SyncedRostersLoadState>) {
    // Any exception from list() becomes the Error state; on success the whole list is replaced,
    // not merged.
    syncedState.value = try { SyncedRostersLoadState.Loaded(syncedRosterRepository.list()) } catch (e: Exception) { ForcesLog.d("[Splash] Synced roster retry failed: " + e.message); SyncedRostersLoadState.Error }
}
