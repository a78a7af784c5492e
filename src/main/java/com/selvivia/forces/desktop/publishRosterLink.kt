/*
 * Publishes a roster on the IO dispatcher and, on success, stores the returned token in the shared
 * state before announcing it; any failure leaves that state unchanged and shows a retry message.
 */
package com.selvivia.forces.desktop

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishRosterLink(
    repository: SharedSyncedRosterRepository,
    synced: SyncedRoster,
    syncedShareRoster: MutableState<SyncedRoster?>,
    snackbarHostState: SnackbarHostState,
) {
    runCatching {
        // Exceptions from the IO call surface through runCatching into onFailure.
        withContext(Dispatchers.IO) { publishSyncedRoster(repository, synced) }
    }.onSuccess { token ->
        syncedShareRoster.value = synced.copy(summary = synced.summary.copy(token = token))
        snackbarHostState.showSnackbar("Roster published")
    }.onFailure {
        snackbarHostState.showSnackbar("Couldn't update this roster's public link. Try again.")
    }
}
