package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcesmodels.ForceInterface
import java.io.File

/**
 * Saves the roster with its edited notes to [notesFile], stores the notes in
 * the roster metadata, pushes the file to the synced account if needed and
 * then reloads the synced-rosters list into [syncedState].
 */
internal suspend fun saveNotesAndLoadSyncedRosters(
    notesForce: ForceInterface,
    notesFile: File,
    rosterMetaRepository: RosterMetaRepository,
    notes: String,
    syncedRosterRepository: SharedSyncedRosterRepository,
    syncedState: MutableState<SyncedRostersLoadState>,
) {
    // The save is outside runCatching, so a failed write throws and skips the metadata, push and
    // reload steps.
    DesktopRosterLoader.save(notesForce.roster, notesFile.absolutePath)
    // A failed metadata update is dropped silently and does not stop the push.
    runCatching { rosterMetaRepository.updateNotes(notesFile.absolutePath, notes) }
    // A failed push is only logged, and the list still reloads.
    runCatching { syncedRosterRepository.pushToSyncedAccountIfNeeded(notesFile) }
        .onFailure { ForcesLog.d("[Splash] Push after notes save failed: ${it.message}") }
    // If listing fails, syncedState keeps its previous value.
    runCatching { syncedRosterRepository.list() }
        .onSuccess { syncedState.value = SyncedRostersLoadState.Loaded(it) }
}
