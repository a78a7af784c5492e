/*
 * Runs a two-stage New Roster screen. A form backed by DesktopComposeRosterViewModel collects the
 * roster name, the optional Forces-account choice and one game-system repository. Next builds a
 * DesktopForceMakeupViewModel, and its screen then replaces the form. The account choice stays in
 * the first view model's state and is passed to onCreated along with the roster the makeup screen
 * produces. saveNewRoster stands apart: it picks an unused file name in the user's roster folder
 * and hands the roster to DesktopRosterLoader to write.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterFileOperations
import java.io.File

/**
 * File › New: the roster's name and installed game system (remembered), then its force makeup.
 * [onCreated] gets the made roster and whether it goes to the Forces account.
 */
@Composable
internal fun DesktopNewRosterFlow(
    snackbarHostState: SnackbarHostState,
    onCreated: (roster: RosterVO, saveToForcesAccount: Boolean) -> Unit,
    onCancel: () -> Unit,
) {
    // remember keeps one view model for the life of this composable, so the typed name and the
    // selection survive recomposition, and the LaunchedEffect below stays keyed to this one
    // instance.
    val viewModel = remember { DesktopComposeRosterViewModel() }
    val state by viewModel.uiState.collectAsState()
    // Null means the form stage is showing. Once Next assigns a view model, the next recomposition
    // shows the makeup screen instead, and nothing here sets it back to null.
    var makeup by remember { mutableStateOf<DesktopForceMakeupViewModel?>(null) }
    // Runs once per view model instance, so the account checkbox and its storage-full state come
    // from refreshForcesAccountAvailability when the screen opens.
    LaunchedEffect(viewModel) { viewModel.refreshForcesAccountAvailability() }
    makeup?.let { makeupViewModel ->
        DesktopForceMakeupScreen(
            viewModel = makeupViewModel,
            snackbarHostState = snackbarHostState,
            onCancel = onCancel,
            onNext = { onCreated(it, state.saveToForcesAccount) },
        )
        // Returns early so the form below is not composed while the makeup stage is active.
        return
    }
    Column(Modifier.fillMaxSize()) {
        DesktopWindowHeader(title = "New Roster") {
            TextButton(onClick = onCancel, content = ComposableSingletonsDesktopForceMakeupScreenKt.cancelButtonContent)
            // Next does nothing when no repository is selected, even if the button is enabled. The
            // name is trimmed, and the game system name falls back to the repository's name when
            // the view model has none selected.
            Button(
                onClick = {
                    val repository = state.selectedRepository ?: return@Button
                    makeup = DesktopForceMakeupViewModel(
                        rosterName = state.rosterName.trim(),
                        gameSystemName = viewModel.selectedGameSystemName ?: repository.name,
                        repositoryId = repository.id,
                        gameSystemId = viewModel.selectedGameSystemId,
                    )
                },
                enabled = state.canCreate,
                content = ComposableSingletonsDesktopForceMakeupScreenKt.nextButtonContent,
            )
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = state.rosterName,
                onValueChange = viewModel::updateRosterName,
                label = { Text("Roster name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The account row is hidden when no account is available. At capacity it stays
            // visible, but the checkbox is disabled and the label says storage is full, so the
            // current checked value cannot be changed.
            if (state.forcesAccountAvailable) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = state.saveToForcesAccount,
                        onCheckedChange = viewModel::setSaveToForcesAccount,
                        enabled = !state.forcesAccountAtCapacity,
                    )
                    Text(if (state.forcesAccountAtCapacity) "Save to Forces account (storage full)" else "Save to Forces account")
                }
            }
            Text("Game system", style = MaterialTheme.typography.titleSmall)
            LazyColumn {
                // Keying by repository id keeps each row's identity stable when the list changes.
                // The whole row and its radio button call the same persisting select, so either
                // target chooses the system.
                items(state.repositories, key = { it.id }) { repository ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { viewModel.selectRepositoryWithPersistence(repository) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = state.selectedRepository?.id == repository.id,
                            onClick = { viewModel.selectRepositoryWithPersistence(repository) },
                        )
                        Column {
                            Text(repository.displayName)
                            // The version line is drawn only when the repository reports a version
                            // string.
                            repository.versionDisplayString?.let {
                                Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Writes a roster made outside the editor under ~/.forces/rosters, at a free name ("Army 1.ros" after "Army.ros"). */
internal fun saveNewRoster(roster: RosterVO, asJson: Boolean): File {
    val dir = File(System.getProperty("user.home"), ".forces/rosters").apply { mkdirs() }
    val ext = if (asJson) "json" else "ros"
    // The extension is stripped from the sanitized name so the counter goes before it, giving
    // "base N.ext".
    val base = RosterFileOperations.generateSafeFilename(roster.name, ext).removeSuffix(".$ext")
    // Tries suffixes 0, 1, 2 and so on in order, and takes the first file that does not exist.
    // With "Raid.json" and "Raid 1.json" present, a JSON save lands in "Raid 2.json". The sequence
    // is unbounded, so it stops only at a free name.
    val file = generateSequence(0) { it + 1 }
        .map { File(dir, if (it == 0) "$base.$ext" else "$base $it.$ext") }
        .first { !it.exists() }
    DesktopRosterLoader.save(roster, file.absolutePath)
    return file
}
