/*
 * Decides what the install action does for one game system. Nothing happens while a download is
 * running. An installed system asks for reinstall confirmation. A system with no forks starts
 * downloading its latest release at once. A system with forks is sent to a fork picker first. Each
 * call sets at most one of the three shared states.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.DownloadOption
import com.selvivia.forcescore.viewmodels.GameSystemRepository

internal class InstallAction(
    private val alreadyInstalled: Boolean,
    private val gameSystem: GameSystemRepository,
    private val addViewModel: AddGameSystemViewModel,
    private val isDownloadingState: State<Boolean>,
    private val reinstallConfirmation: MutableState<GameSystemRepository?>,
    private val pendingGameSystem: MutableState<GameSystemRepository?>,
    private val forkPickerSystem: MutableState<GameSystemRepository?>
) : () -> Unit {
    override fun invoke() {
        if (isDownloadingState.value) return

        if (alreadyInstalled) {
            reinstallConfirmation.value = gameSystem
        } else if (gameSystem.forks.isEmpty()) {
            pendingGameSystem.value = gameSystem
            addViewModel.downloadGameSystem(gameSystem, DownloadOption.LATEST_RELEASE)
        } else {
            // Let the user choose between the system and its forks first
            forkPickerSystem.value = gameSystem
        }
    }
}
