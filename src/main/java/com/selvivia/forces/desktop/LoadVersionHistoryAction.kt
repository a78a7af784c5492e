/*
 * Asks the view model to load the version history of one game system, passing details of the
 * installed entry along with it.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

internal class LoadVersionHistoryAction(
    private val addViewModel: AddGameSystemViewModel,
    private val gameSystem: GameSystemRepository,
    private val installedEntry: RepositoryGameSystem?
) : () -> Unit {
    override fun invoke() {
        // With no installed entry, both the version name and the commit SHA are passed as null.
        addViewModel.loadVersionHistory(
            gameSystem,
            installedEntry?.version?.name,
            installedEntry?.repository?.commitSha
        )
    }
}
