/*
 * Saves a roster to disk, then stores its notes and pushes the file to the synced account.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcesmodels.ForceInterface
import java.io.File

internal suspend fun saveRosterAndPushToSynced(
    force: ForceInterface,
    filePath: String,
    rosterMetaRepository: RosterMetaRepository,
    notes: String,
    syncedRosterRepository: SharedSyncedRosterRepository,
) {
    // Not wrapped, so a save failure propagates and skips both later steps.
    DesktopRosterLoader.save(force.roster, filePath)
    // Failures here and in the push are swallowed, so neither can undo the save; only push
    // failures get logged.
    runCatching { rosterMetaRepository.updateNotes(filePath, notes) }
    runCatching { syncedRosterRepository.pushToSyncedAccountIfNeeded(File(filePath)) }.onFailure {
        ForcesLog.d("[SyncedRosters] Push after notes save failed: ${it.message}")
    }
}
