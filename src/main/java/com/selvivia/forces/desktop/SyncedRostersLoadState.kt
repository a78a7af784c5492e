package com.selvivia.forces.desktop

import com.selvivia.forcescore.rosters.SyncedRoster
import java.io.File

/**
 * Sealed, so a `when` over it must cover Loading, Loaded and Error; Error carries no detail.
 */
sealed interface SyncedRostersLoadState {
    data object Loading : SyncedRostersLoadState

    data class Loaded(val rosters: List<SyncedRoster>) : SyncedRostersLoadState

    data object Error : SyncedRostersLoadState
}

/** Replaces one roster of a Loaded list; other states have no list to change. */
private fun SyncedRostersLoadState.updateRoster(id: String, change: (SyncedRoster) -> SyncedRoster) =
    if (this is SyncedRostersLoadState.Loaded) {
        SyncedRostersLoadState.Loaded(rosters.map { if (it.summary.id == id) change(it) else it })
    } else {
        this
    }

/** Records the local copy a download of roster [id] wrote. */
internal fun SyncedRostersLoadState.markDownloaded(id: String, file: File) =
    updateRoster(id) { it.copy(localFile = file, localUpdatedAt = it.summary.updatedAt) }

/** Records the share token of roster [id]; null once it is unpublished. */
internal fun SyncedRostersLoadState.updateShareToken(id: String, token: String?) =
    updateRoster(id) { it.copy(summary = it.summary.copy(token = token)) }
