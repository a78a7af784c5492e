/*
 * Handles a click on a repository's download control by picking one of three outcomes: ask to
 * confirm a reinstall, open a fork picker, or start a latest-release download.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.DownloadOption
import com.selvivia.forcescore.viewmodels.GameSystemRepository

internal class GameSystemDownloadAction(
    private val alreadyInstalled: Boolean,
    private val gameSystem: GameSystemRepository,
    private val addViewModel: AddGameSystemViewModel,
    private val isDownloading: State<Boolean>,
    private val reinstallConfirmation: MutableState<GameSystemRepository?>,
    private val enableAlternateRepositoryForks: State<Boolean>,
    private val forkPickerSystem: MutableState<GameSystemRepository?>,
) : () -> Unit {
    override fun invoke() {
        // Clicks are ignored while a download runs, so no dialog or second download starts.
        if (isDownloading.value) return
        when {
            alreadyInstalled -> reinstallConfirmation.value = gameSystem
            // The picker opens only when forks are enabled and this repository has at least one
            // fork.
            enableAlternateRepositoryForks.value && gameSystem.forks.isNotEmpty() -> {
                forkPickerSystem.value = gameSystem
            }

            else -> addViewModel.downloadGameSystem(gameSystem, DownloadOption.LATEST_RELEASE)
        }
    }
}
