package com.selvivia.forces.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcesmodels.ForceInterface
import org.koin.compose.koinInject

/**
 * Uses RepositoryHelper to determine the correct game system type via the repository.
 */
@Composable
fun EditView(
    force: ForceInterface,
    filePath: String?,
    onSaved: () -> Unit,
    onBack: () -> Unit
) {
    // Resolved from the Koin container, so a RepositoryHelper definition must be registered before
    // this composable runs.
    val repositoryHelper = koinInject<RepositoryHelper>()

    val roster = force.roster
    // A null forces collection becomes an empty list, so the edit screen never receives null.
    val forces = roster.forces?.toList() ?: emptyList()

    // Get the display name for the title bar
    val rosterName = roster.name.ifBlank { "Unnamed Roster" }

    // Get game system info - this returns the game system enum name
    val gameSystemName = force.gameSystem.name

    val gameSystemId = roster.gameSystemId

    // Get the repository ID, falling back to the roster's game system ID
    // Use remember with gameSystemId as key so it is recomputed when it changes
    val repositoryId = remember(gameSystemId) {
        val repoInfo = repositoryHelper.findRepositoryForGameSystem(
            gameSystemId = roster.gameSystemId,
            gameSystemName = roster.gameSystemName
        )
        // If no match is found or the match has no repository, the roster's own game system ID is
        // used as the repository ID.
        repoInfo?.repository?.id ?: roster.gameSystemId
    }

    // File save callback - hands the current file path to the caller's callback
    val onSaveToFile: ((String?) -> Unit) -> Unit = remember(filePath) {
        { callback -> callback(filePath) }
    }

    DesktopRosterEditScreen(
        rosterName = rosterName,
        gameSystemName = gameSystemName,
        repositoryId = repositoryId,
        forces = forces,
        roster = roster,
        onBack = onBack,
        onSaved = onSaved,
        onSaveToFile = onSaveToFile,
        fileUri = filePath // This enables direct file saving for desktop
    )
}
