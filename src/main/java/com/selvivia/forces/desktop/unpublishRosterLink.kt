/*
 * Unpublishes a roster on the IO dispatcher and, on success, clears the token in the shared state;
 * unlike publishing, success shows no snackbar, and only a failure does.
 */
package com.selvivia.forces.desktop

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unpublishRosterLink(
    repository: SharedSyncedRosterRepository,
    synced: SyncedRoster,
    syncedShareRoster: MutableState<SyncedRoster?>,
    snackbarHostState: SnackbarHostState,
) {
    runCatching {
        withContext(Dispatchers.IO) { unpublishRoster(repository, synced) }
    }.onSuccess {
        // Only the token is cleared, and the roster itself stays in syncedShareRoster.
        syncedShareRoster.value = synced.copy(summary = synced.summary.copy(token = null))
    }.onFailure {
        snackbarHostState.showSnackbar("Couldn't update this roster's public link. Try again.")
    }
}
