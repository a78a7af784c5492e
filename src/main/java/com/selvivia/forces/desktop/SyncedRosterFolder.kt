/*
 * Groups a list of synced rosters under a single folder name.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.rosters.SyncedRoster

internal data class SyncedRosterFolder(
        val name: String,
        val rosters: List<SyncedRoster>
)
