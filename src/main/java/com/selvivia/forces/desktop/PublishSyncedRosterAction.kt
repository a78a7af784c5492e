package com.selvivia.forces.desktop

import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster

/**
 * Publishes a synced roster through the shared repository and returns the
 * string the repository gives back for it.
 */
internal class PublishSyncedRosterAction(
        private val syncedRosterRepository: SharedSyncedRosterRepository,
        private val synced: SyncedRoster,
) {
    /**
     * Nothing is caught here, so publish failures reach the caller.
     */
    suspend operator fun invoke(): String =
            syncedRosterRepository.publish(synced.summary.id)
}
