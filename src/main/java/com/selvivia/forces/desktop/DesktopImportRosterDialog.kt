package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Imports an army list pasted from another tool: the game system is picked from the detected
 * format where it can be, the user picks the army's catalogue, and [onOpen] gets the result.
 */
@Composable
internal fun DesktopImportRosterDialog(
    onDismiss: () -> Unit,
    onOpen: (DesktopImportOutcome) -> Unit,
) {
    val viewModel = remember { DesktopImportRosterViewModel() }
    val state by viewModel.state.collectAsState()
    // The view model reads catalogue files as it goes, so its work runs off the UI thread, one
    // call at a time in the order of the user's input.
    val scope = rememberCoroutineScope()
    val worker = remember { Dispatchers.IO.limitedParallelism(1) }
    val background = { work: () -> Unit -> scope.launch(worker) { work() } }
    var text by remember { mutableStateOf("") }
    val outcome = state.outcome
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Import Roster") },
        text = {
            Column(Modifier.width(520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        background { viewModel.updatePastedText(it) }
                    },
                    label = { Text("Paste an army list") },
                    modifier = Modifier.fillMaxWidth().height(180.dp),
                )
                viewModel.detectedFormat.gameSystem?.let {
                    Text("Detected: ${it.displayName}", style = MaterialTheme.typography.labelMedium)
                }
                Picker(
                    label = state.selectedRepository?.displayName ?: "Game system",
                    options = state.repositories.map { it.displayName },
                ) { background { viewModel.selectRepository(state.repositories[it]) } }
                Picker(
                    label = state.catalogueOptions.firstOrNull { it.fileName == state.selectedCatalogueFileName }?.displayName ?: "Army",
                    options = state.catalogueOptions.map { it.displayName },
                ) { viewModel.selectCatalogue(state.catalogueOptions[it].fileName) }
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                outcome?.let {
                    Text("Matched ${it.matchedCount} of ${it.totalCount} units.")
                    if (it.unmatchedNames.isNotEmpty()) {
                        Text("Not found: ${it.unmatchedNames.joinToString()}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            if (outcome != null) {
                Button(onClick = { onOpen(outcome) }) { Text("Open") }
            } else {
                Button(
                    onClick = { background(viewModel::importRoster) },
                    enabled = !state.isImporting && state.selectedCatalogueFileName != null && state.pastedText.isNotBlank(),
                ) { Text(if (state.isImporting) "Importing…" else "Import") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun Picker(label: String, options: List<String>, onSelect: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, enabled = options.isNotEmpty()) { Text(label) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEachIndexed { index, option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onSelect(index) })
            }
        }
    }
}
