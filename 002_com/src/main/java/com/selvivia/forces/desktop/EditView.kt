package com.selvivia.forces.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcesmodels.ForceInterface
import org.koin.compose.koinInject

@Composable
fun EditView(
    force: ForceInterface,
    filePath: String?,
    onSaved: () -> Unit,
    onBack: () -> Unit,
) {
    val repositoryHelper = koinInject<RepositoryHelper>()
    val roster = force.roster
    // A null forces collection becomes an empty list.
    val forces = roster.forces?.toList() ?: emptyList()
    val rosterName = roster.name.ifBlank { "Unnamed Roster" }
    val gameSystemName = force.gameSystem.name

    // Cached per game system ID only, so a name change alone does not redo the lookup. Falls back
    // to the raw game system ID when no repository matches.
    val repositoryId = remember(roster.gameSystemId) {
        repositoryHelper.findRepositoryForGameSystem(roster.gameSystemId, roster.gameSystemName)
            ?.repository?.id ?: roster.gameSystemId
    }

    // Rebuilt only when filePath changes; a null path is passed on unchanged.
    val saveToFile: (onComplete: (String?) -> Unit) -> Unit = remember(filePath) {
        { onComplete ->
            // Hands the current file path straight to the save callback.
            onComplete(filePath)
        }
    }

    DesktopRosterEditScreen(
        rosterName = rosterName,
        gameSystemName = gameSystemName,
        repositoryId = repositoryId,
        forces = forces,
        roster = roster,
        onBack = onBack,
        onSaved = onSaved,
        saveToFile = saveToFile,
    )
}
