/*
 * Renders one installed repository row in a lazy list, as a composable function object the list
 * calls with an item index. It reads the item at that index and looks up its update check result
 * by repository id. Several rows share the same mutable state objects. Tapping a row stores it as
 * the details entry, deleting stores it for confirmation, and updating marks its repository id as
 * updating before asking the view model to check for updates.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.selvivia.forcescore.repository.UpdateCheckResult
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

class InstalledRepositoryItemContent(
    private val items: List<RepositoryGameSystem>,
    private val updateViewModel: RepositoryManagerViewModel,
    private val repositoryUpdates: State<Map<String, UpdateCheckResult>>,
    private val updatingRepositoryId: MutableState<String?>,
    private val addViewModel: AddGameSystemViewModel,
    private val updateDownloadProgress: State<Float>,
    private val detailsEntry: MutableState<RepositoryGameSystem?>,
    private val deleteConfirmation: MutableState<RepositoryGameSystem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val rgs = items[index]
        val updateResult = repositoryUpdates.value[rgs.repository.id]
        val isUpdating = updatingRepositoryId.value == rgs.repository.id
        // The lookup falls back to the display name when the item has no game system name.
        val gameSystemEnum = GameSystemUtils.gameSystemFromAssociatedRepo(rgs.gameSystemName ?: rgs.displayName)
        // A fork can only be resolved when the system is installed and the repository has a GitHub URL
        val installedFork = gameSystemEnum.takeIf { rgs.repository.githubUrl != null }?.let { rgs.repository.githubUrl?.let { url -> addViewModel.findFork(it, url) } }
        // Only the row whose repository id matches the shared updating id shows the download
        // progress, so with two rows being drawn while A updates at 0.4, row A gets 0.4 and row B
        // gets 0.
        val updateProgress = if (isUpdating) updateDownloadProgress.value else 0f
        InstalledGameSystemRow(
            entry = rgs,
            forkInfo = installedFork,
            updateResult = updateResult,
            isUpdating = isUpdating,
            updateProgress = updateProgress,
            onTap = remember(rgs, gameSystemEnum) { { detailsEntry.value = rgs } },
            onUpdate = remember(rgs, updateViewModel) {
                {
                    // The id is set before the check starts, so this row already reads as updating
                    // when progress arrives.
                    updatingRepositoryId.value = rgs.repository.id
                    updateViewModel.checkForUpdates(rgs.repository)
                }
            },
            onDelete = remember(rgs) { { deleteConfirmation.value = rgs } },
        )
    }
}
