package com.selvivia.forces.desktop

import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcesmodels.ForceInterface
import kotlinx.coroutines.CancellationException

/** Serializes [force] to [filePath] and stores [notes] through [rosterMetaRepository]. */
suspend fun saveRosterAndNotes(
    force: ForceInterface,
    filePath: String,
    rosterMetaRepository: RosterMetaRepository,
    notes: String,
) {
    // Runs first and lets its errors propagate, so notes are stored only after a successful save.
    with(DesktopRosterLoader) { force.roster.save(filePath) }
    // A notes failure does not fail the call, because the file is already written.
    try {
        rosterMetaRepository.updateNotes(filePath, notes)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        // Failures while storing notes are ignored.
    }
}
