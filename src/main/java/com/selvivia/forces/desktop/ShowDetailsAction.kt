/*
 * Opens the details of a catalogue entry by storing it in shared state, then logs a
 * catalogue_detail_viewed event for the info tab.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

internal class ShowDetailsAction(
    private val entry: RepositoryGameSystem,
    private val installedGameSystem: GameSystem?,
    private val detailsEntry: MutableState<RepositoryGameSystem?>
) : () -> Unit {
    override fun invoke() {
        detailsEntry.value = entry
        desktopLogEvent(
            "catalogue_detail_viewed",
            mapOf(
                "tab" to "info",
                "game_system" to (installedGameSystem ?: GameSystem.generic).name,
                "catalogue_id" to entry.id
            )
        )
    }
}
