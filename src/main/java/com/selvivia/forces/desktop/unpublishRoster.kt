/*
 * Asks the repository to unpublish a roster, identified by its summary id.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster

internal suspend fun unpublishRoster(repository: SharedSyncedRosterRepository, synced: SyncedRoster) {
    repository.unpublish(synced.summary.id)
}
