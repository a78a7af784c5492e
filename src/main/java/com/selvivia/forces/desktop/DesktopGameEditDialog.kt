/*
 * Shows a modal dialog for creating or editing a game record, built around a GameFormState derived
 * from the given GameVO. New games step through a wizard controller page by page, and existing
 * games show one stacked form. Roster metadata and stored photo references come from Koin-injected
 * repositories as flows collected into Compose state. Saving first stores the trimmed player name
 * as a setting, then passes the built game, queued photo bytes and photo ids to delete to onSave.
 * A separate date picker dialog is driven by a local flag that either form's date tap sets.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.compose.games.GameDatePickerDialog
import com.selvivia.forcescore.compose.games.GameFormState
import com.selvivia.forcescore.compose.games.GameStackedForm
import com.selvivia.forcescore.compose.games.GameWizardPage
import com.selvivia.forcescore.compose.games.rememberGameWizardController
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.games.title
import kotlinx.coroutines.flow.flowOf
import org.koin.compose.koinInject

/**
 * Desktop game add/edit dialog.
 */
@Composable
fun DesktopGameEditDialog(
    game: GameVO,
    onSave: (GameVO, pendingPhotos: List<ByteArray>, deletePhotoIds: List<Long>) -> Unit,
    onDismiss: () -> Unit,
    focusResult: Boolean = false,
) {
    val settingsRepository: SettingsRepository = koinInject()
    // The form state is rebuilt only when the game argument changes. The last used name is read
    // once, at creation, so later changes to that setting do not reset a form that is already
    // open.
    val state = remember(game) { GameFormState(game, settingsRepository.lastGameMyName.value) }
    // New games get a step-by-step wizard flow; existing games keep the stacked form.
    val wizard = rememberGameWizardController(state)
    val platform = DesktopGamesPlatform

    // The same scroll state drives the content column and the scroll-to-result effect below.
    val scrollState = rememberScrollState()
    // Either form's date tap sets this flag to true, and the picker's own dismiss callback clears
    // it.
    var showDatePicker by remember { mutableStateOf(false) }

    // When focusResult is set for an existing game, scroll to the bottom where the result form lives.
    LaunchedEffect(focusResult, state.isNew()) {
        // This effect reruns when focusResult or the new/existing status changes. It scrolls only
        // existing games, so new games ignore focusResult here.
        if (focusResult && !state.isNew()) scrollState.animateScrollTo(scrollState.maxValue)
    }

    val gamesRepository: GamesRepository = koinInject()
    val rosterMetaRepository: RosterMetaRepository = koinInject()
    // Starts as an empty list until the repository flow emits, so the first frame's forms see no
    // roster metadata.
    val rosterMetas by rosterMetaRepository.observeAll().collectAsState(initial = emptyList())
    // Keyed on the game id. A new game gets a one-shot empty flow instead of querying photo
    // references for a record that is not stored yet.
    val storedPhotos by remember(game.id) {
        if (state.isNew()) flowOf(emptyList())
        else gamesRepository.observePhotoRefs(game.id)
    }.collectAsState(initial = emptyList())

    // The remembered lambda keeps the same instance across recompositions while its keys are
    // unchanged. The name is persisted before onSave runs. toList() hands onSave snapshots, so
    // later edits to the state's collections do not change what was passed.
    val save = remember(settingsRepository, state, onSave) {
        {
            // Trimmed before storing, so " Red " becomes "Red" as the default name for the next
            // new game.
            settingsRepository.setLastGameMyName(state.myName.trim())
            onSave(state.buildGame(), state.pendingPhotos.toList(), state.deletePhotoIds.toList())
        }
    }

    val onSurface = MaterialTheme.colorScheme.onSurface

    // Turning off the platform default width lets the surface's fixed 600dp width take effect.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Fixed at 600dp wide and 92% of the available height, whatever the content length.
        Surface(
            modifier = Modifier
                .width(600.dp)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 2.dp,
        ) {
            // The gradient runs from the theme background at the top to a 30% alpha surfaceVariant
            // at the bottom.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                MaterialTheme.colorScheme.background,
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.30f),
                            ),
                        ),
                    ),
            ) {
                Column(modifier = Modifier.fillMaxSize()) {

                    // Modal header
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, top = 28.dp, end = 16.dp, bottom = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight makes the title column fill the row, which pushes the close
                        // button to the far end.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = if (state.isNew()) "New Game" else "Edit Game",
                                style = MaterialTheme.typography.headlineMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            if (state.isNew()) {
                                // The step subtitle appears only in wizard mode, combining the
                                // controller's progress label with the current step's title.
                                Text(
                                    text = "${wizard.progressLabel} · ${wizard.step.title}",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Closing here does the same as Cancel or an outside dismiss: it calls
                        // onDismiss and never calls save, so edits are discarded.
                        IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Close",
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }

                    HorizontalDivider(color = onSurface.copy(alpha = 0.08f))

                    // Scrollable content — a wizard page for new games, the full stacked form otherwise.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(scrollState)
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // The weight on this column keeps the header and footer fixed while only
                        // this middle region scrolls.
                        if (state.isNew()) {
                            // The wizard page always receives expandResultForm as false.
                            GameWizardPage(
                                wizard = wizard,
                                state = state,
                                rosterMetas = rosterMetas,
                                existingPhotos = storedPhotos,
                                loadPhotoBytes = gamesRepository::loadPhotoBytes,
                                platform = platform,
                                onFreePaidDateTap = { showDatePicker = true },
                                expandResultForm = false,
                            )
                        } else {
                            // For existing games, expandResultForm is the inverse of focusResult:
                            // true by default, and false when the dialog is opened to focus the
                            // result.
                            GameStackedForm(
                                state = state,
                                rosterMetas = rosterMetas,
                                existingPhotos = storedPhotos,
                                loadPhotoBytes = gamesRepository::loadPhotoBytes,
                                platform = platform,
                                onFreePaidDateTap = { showDatePicker = true },
                                separator = {
                                    HorizontalDivider(color = onSurface.copy(alpha = 0.08f))
                                },
                                expandResultForm = !focusResult,
                            )
                        }
                    }

                    HorizontalDivider(color = onSurface.copy(alpha = 0.08f))

                    // Footer navigation. New games walk the wizard; existing games keep
                    // the single Cancel / Save bar of the stacked form.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Back appears only for new games past the first wizard step.
                        if (state.isNew() && !wizard.isFirst) {
                            TextButton(onClick = { wizard.back() }) { Text("Back") }
                        }
                        // The spacer pushes Cancel and the primary button to the right, leaving
                        // Back alone on the left.
                        Spacer(modifier = Modifier.weight(1f))
                        TextButton(onClick = onDismiss) { Text("Cancel") }
                        // Next shows for new games until the last step and is enabled only when
                        // the controller allows advancing. Every other case shows Save. For
                        // example, a new game on its last step shows Back, Cancel and Save. An
                        // existing game always shows Cancel and an enabled Save.
                        if (state.isNew() && !wizard.isLast) {
                            Button(
                                onClick = { wizard.next() },
                                enabled = wizard.canAdvance,
                                shape = RoundedCornerShape(12.dp),
                            ) { Text("Next") }
                        } else {
                            Button(
                                onClick = save,
                                shape = RoundedCornerShape(12.dp),
                            ) { Text("Save") }
                        }
                    }
                }
            }
        }
    }

    // The picker is composed outside the main Dialog's content and stays open until its onDismiss
    // clears the flag.
    if (showDatePicker) {
        GameDatePickerDialog(state = state, onDismiss = { showDatePicker = false })
    }
}
