package com.selvivia.forces.desktop

import com.selvivia.forcescore.rosters.SyncedRoster

/**
 * Sealed, so a `when` over it must cover Loading, Loaded and Error; Error carries no detail.
 */
internal sealed interface SyncedRostersLoadState {
    data object Loading : SyncedRostersLoadState

    data class Loaded(val rosters: List<SyncedRoster>) : SyncedRostersLoadState

    data object Error : SyncedRostersLoadState
}
