/*
 * Publishes a synced roster, stores the returned share token in the load state with
 * updateShareToken, then logs a roster_shared event tagged with the game system name. The first
 * overload logs and swallows failures. The second returns the token and lets failures reach the
 * caller.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster

internal suspend fun publishSyncedRoster(
    syncedRosterRepository: SharedSyncedRosterRepository,
    synced: SyncedRoster,
    syncedState: MutableState<SyncedRostersLoadState>,
) {
    try {
        syncedRosterRepository.publish(synced.summary.id).also { token ->
            syncedState.value = syncedState.value.updateShareToken(synced.summary.id, token)
        }
        // This event is logged only after both publish and the state update succeed, because an
        // exception before it jumps straight to the catch.
        desktopLogEvent("roster_shared", mapOf("game_system" to synced.summary.gameSystemName))
    } catch (e: Exception) {
        ForcesLog.d("[Splash] Synced roster publish failed: ${e.message}")
    }
}

/** Publishes the roster and returns its share token; failures reach the caller. */
internal suspend fun publishSyncedRoster(
    syncedRosterRepository: SharedSyncedRosterRepository,
    synced: SyncedRoster,
): String = PublishSyncedRosterAction(syncedRosterRepository, synced)()
