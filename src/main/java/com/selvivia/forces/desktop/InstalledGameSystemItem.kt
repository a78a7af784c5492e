/*
 * Renders one row of the installed game-system list by looking up the entry by index in a lazy
 * list. It reads the entry's update status from a map keyed by repository id, then finds the
 * installed game system and the fork that matches the repository URL. It passes the row callbacks
 * that only write to shared mutable states. This lets details, updating and delete confirmation be
 * handled by whoever observes those states.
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
import com.selvivia.forcescore.viewmodels.RepositoryFork
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

internal class InstalledGameSystemItem(
    private val items: List<RepositoryGameSystem>,
    private val updateViewModel: RepositoryManagerViewModel,
    private val repositoryUpdates: State<Map<String, UpdateCheckResult>>,
    private val updatingRepositoryId: MutableState<String?>,
    private val addViewModel: AddGameSystemViewModel,
    private val updateDownloadProgress: State<Float>,
    private val detailsEntry: MutableState<RepositoryGameSystem?>,
    private val deleteConfirmation: MutableState<RepositoryGameSystem?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        val updateResult = repositoryUpdates.value[entry.repository.id]
        // Only the repository whose id is stored in updatingRepositoryId counts as updating, so at
        // most one row shows as updating at a time.
        val isUpdating = updatingRepositoryId.value == entry.repository.id
        val installedGameSystem: GameSystem? =
            GameSystemUtils.gameSystemFromAssociatedRepo(entry.gameSystemName ?: entry.displayName)
        // Fork of the installed game system that matches this repository's URL, if any
        val installedFork: RepositoryFork? = entry.repository.githubUrl?.let { url ->
            installedGameSystem?.let { gameSystem -> addViewModel.findFork(gameSystem, url) }
        }
        InstalledGameSystemRow(
            entry,
            installedFork,
            updateResult,
            isUpdating,
            if (isUpdating) updateDownloadProgress.value else 0f,
            remember(entry) { { detailsEntry.value = entry } },
            remember(entry, updateViewModel) {
                {
                    // The id is set before the update call, so the row already counts as updating
                    // when the update begins.
                    updatingRepositoryId.value = entry.repository.id
                    updateViewModel.updateRepository(entry.repository)
                }
            },
            remember(entry) { { deleteConfirmation.value = entry } },
        )
    }
}
