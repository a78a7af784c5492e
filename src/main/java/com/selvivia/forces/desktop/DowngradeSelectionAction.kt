/*
 * Handles the choice of a version option for one game system by storing the system paired with
 * that option in shared state, where it waits for downgrade confirmation.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvivia.forcescore.repository.RepositoryVersionOption
import com.selvivia.forcescore.viewmodels.GameSystemRepository

internal class DowngradeSelectionAction(
    private val gameSystem: GameSystemRepository,
    private val isDownloadingState: State<Boolean>,
    private val downgradeConfirmation: MutableState<Pair<GameSystemRepository, RepositoryVersionOption>?>
) : (RepositoryVersionOption) -> Unit {
    override fun invoke(option: RepositoryVersionOption) {
        // While a download is running, the choice is dropped rather than queued, so the
        // confirmation state keeps its previous value.
        if (!isDownloadingState.value) {
            downgradeConfirmation.value = gameSystem to option
        }
    }
}
