/*
 * Saves the force's roster to the given path, pushes that file to the synced account when the
 * repository finds it needed, then runs the reload callback on the main dispatcher.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcesmodels.ForceInterface

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveRosterAndReload(
    force: ForceInterface,
    filePath: String,
    syncedRosterRepository: SharedSyncedRosterRepository,
    onReloadForce: () -> Unit
) {
    // If the save throws, the push is skipped, and a failure in either step is only logged.
    runCatching {
        DesktopRosterLoader.save(force.roster, filePath)
        syncedRosterRepository.pushToSyncedAccountIfNeeded(File(filePath))
    }.onFailure { ForcesLog.d("[SetName] Save failed: ${it.message}") }
    // The force is reloaded whether or not the save succeeded.
    withContext(Dispatchers.Main) { onReloadForce() }
}
