/*
 * Looks up the shared synced roster for a file on the IO dispatcher and publishes it to Compose
 * state, or publishes null when lookup conditions fail.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSyncedShareRoster(
    filePath: String?,
    isSyncedCopy: Boolean,
    accountState: State<DesktopAccountState>,
    syncedRosterRepository: SharedSyncedRosterRepository,
    syncedShareRoster: MutableState<SyncedRoster?>,
) {
    // Stays null unless a path is given, the file is a synced copy, and the account is signed in.
    val roster =
        if (filePath != null && isSyncedCopy && accountState.value.isSignedIn) {
            withContext(Dispatchers.IO) {
                syncedRosterRepository.syncedRosterForFile(File(filePath))
            }
        } else {
            null
        }
    syncedShareRoster.value = roster
}
