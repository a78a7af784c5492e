/*
 * Starts updating one entry's repository. It first stores the repository id in shared state as the
 * one being updated, then asks the view model to update that repository, and then logs a
 * repository_updated event with the repository name.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

internal class RepositoryUpdateAction(
    private val entry: RepositoryGameSystem,
    private val updateViewModel: RepositoryManagerViewModel,
    private val updatingRepositoryId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        updatingRepositoryId.value = entry.repository.id
        updateViewModel.updateRepository(entry.repository)
        desktopLogEvent("repository_updated", mapOf("repository" to entry.repository.name))
    }
}
