package com.selvivia.forces.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.repository.RepositoryVersionOption
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.DownloadOption
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import com.selvivia.forcescore.viewmodels.RepositoryFork
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

/**
 * A non-null confirmation holds the system and target version awaiting approval; null means no
 * dialog is shown.
 */
@Composable
private fun DowngradeConfirmButton(
    gameSystem: GameSystemRepository,
    option: RepositoryVersionOption,
    downgradeConfirmation: MutableState<Pair<GameSystemRepository, RepositoryVersionOption>?>,
    pendingGameSystem: MutableState<GameSystemRepository?>,
    viewModel: AddGameSystemViewModel,
) {
    // The confirmation pair is cleared so the dialog closes, and the system is marked pending
    // before the download starts.
    TextButton(onClick = {
        downgradeConfirmation.value = null
        pendingGameSystem.value = gameSystem
        viewModel.downloadVersion(gameSystem, option)
    }) {
        DowngradeConfirmLabel()
    }
}

@Composable
private fun DowngradeCancelButton(
    downgradeConfirmation: MutableState<Pair<GameSystemRepository, RepositoryVersionOption>?>,
) {
    // Cancelling only clears the confirmation, so nothing is downloaded.
    TextButton(onClick = { downgradeConfirmation.value = null }) {
        DowngradeCancelLabel()
    }
}

@Composable
private fun DowngradeMessageText(gameSystem: GameSystemRepository, option: RepositoryVersionOption) {
    Text(AppCopy.downgradeConfirmMessage(gameSystem.displayName, option.label))
}

@Composable
private fun ReinstallConfirmButton(
    gameSystem: GameSystemRepository,
    reinstallConfirmation: MutableState<GameSystemRepository?>,
    forkPickerSystem: MutableState<GameSystemRepository?>,
    pendingGameSystem: MutableState<GameSystemRepository?>,
    viewModel: AddGameSystemViewModel,
) {
    TextButton(onClick = {
        // With forks available the user picks one first; otherwise download the latest release.
        reinstallConfirmation.value = null
        if (gameSystem.forks.isNotEmpty()) {
            forkPickerSystem.value = gameSystem
        } else {
            pendingGameSystem.value = gameSystem
            viewModel.downloadGameSystem(gameSystem, DownloadOption.LATEST_RELEASE)
        }
    }) {
        ReinstallConfirmLabel()
    }
}

@Composable
private fun ReinstallCancelButton(reinstallConfirmation: MutableState<GameSystemRepository?>) {
    TextButton(onClick = { reinstallConfirmation.value = null }) {
        ReinstallCancelLabel()
    }
}

@Composable
private fun ReinstallMessageText(gameSystem: GameSystemRepository) {
    Text(AppCopy.reinstallRepositoryMessage(gameSystem.displayName))
}

/**
 * Not composable because it runs from a click handler. It closes the picker, then downloads the
 * latest release of the chosen fork.
 */
private fun ForkSelected(
    gameSystem: GameSystemRepository,
    fork: RepositoryFork,
    forkPickerSystem: MutableState<GameSystemRepository?>,
    pendingGameSystem: MutableState<GameSystemRepository?>,
    viewModel: AddGameSystemViewModel,
) {
    forkPickerSystem.value = null
    pendingGameSystem.value = gameSystem
    viewModel.downloadGameSystem(gameSystem, DownloadOption.LATEST_RELEASE, fork)
}

@Composable
private fun DeleteRepositoryButton(
    entry: RepositoryGameSystem,
    deleteConfirmation: MutableState<RepositoryGameSystem?>,
    refreshTrigger: MutableState<Int>,
    repositoryHelper: RepositoryHelper,
) {
    // Deletion runs on the confirm click itself, before the dialog closes, and is logged only
    // after delete returns. The trigger changes on every deletion, so each one forces the list to
    // reload even when the repository name repeats.
    TextButton(onClick = {
        repositoryHelper.delete(entry.repository)
        desktopLogEvent("repository_deleted", mapOf("repository" to entry.repository.name))
        deleteConfirmation.value = null
        // Bump the trigger to refresh the list.
        refreshTrigger.value++
    }) {
        DeleteLabel()
    }
}
