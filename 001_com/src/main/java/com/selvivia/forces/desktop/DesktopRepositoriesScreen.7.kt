package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel
import com.selvivia.forcesmodels.repository.RepositoryGameSystem
import java.awt.Desktop
import java.net.URI

// Small composables used by the repositories screen: the delete confirmation and error
// buttons and texts, and the menu items of an installed game system row.

@Composable
private fun CancelDeleteButton(
    deleteConfirmation: MutableState<RepositoryGameSystem?>
) {
    // Clearing the pending entry cancels the deletion; nothing is removed here.
    TextButton(onClick = { deleteConfirmation.value = null }) { Text("Cancel") }
}

@Composable
private fun DeleteConfirmationText(entry: RepositoryGameSystem) {
    Text("Delete \"${entry.displayName}\"? Your rosters will remain intact.")
}

@Composable
private fun ClearAddErrorButton(addViewModel: AddGameSystemViewModel) {
    TextButton(onClick = { addViewModel.clearError() }) { Text("OK") }
}

@Composable
private fun AddErrorText(error: String) {
    Text(error)
}

@Composable
private fun ClearUpdateErrorButton(updateViewModel: RepositoryManagerViewModel) {
    TextButton(onClick = { updateViewModel.clearError() }) { Text("OK") }
}

@Composable
private fun UpdateErrorText(error: String) {
    Text(error)
}

@Composable
private fun ColumnScope.InstalledGameSystemRowMenuItems(
    entry: RepositoryGameSystem,
    onDelete: () -> Unit,
    showMoreMenu: MutableState<Boolean>,
) {
    // The GitHub item appears only when a non-blank URL exists, so a null or blank URL shows just
    // Delete.
    if (!entry.repository.githubUrl.isNullOrBlank()) {
        // The click handler reads githubUrl again when clicked, so it null-checks it there instead
        // of relying on the check above.
        DropdownMenuItem(
            text = { Text("View on GitHub") },
            onClick = {
                showMoreMenu.value = false
                entry.repository.githubUrl?.let { url ->
                    // Failures to open the browser are ignored
                    try { Desktop.getDesktop().browse(URI(url)) } catch (_: Exception) {}
                }
            }
        )
    }
    // Delete is always offered, and the menu is closed before onDelete runs.
    DropdownMenuItem(
        text = { Text("Delete") },
        onClick = {
            showMoreMenu.value = false
            onDelete()
        }
    )
}
