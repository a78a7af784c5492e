/*
 * Requests reinstall confirmation for one game system by storing it in shared state. The request
 * is ignored while a download is in progress.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvivia.forcescore.viewmodels.GameSystemRepository

internal class ReinstallAction(
    private val gameSystem: GameSystemRepository,
    private val isDownloadingState: State<Boolean>,
    private val reinstallConfirmation: MutableState<GameSystemRepository?>
) : () -> Unit {
    override fun invoke() {
        if (!isDownloadingState.value) {
            reinstallConfirmation.value = gameSystem
        }
    }
}
