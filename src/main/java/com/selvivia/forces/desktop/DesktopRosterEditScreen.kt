/*
 * Edits a roster through a DesktopRosterEditViewModel that is built off the UI thread. A spinner
 * shows until the view model exists. The left column lists each force with its selections grouped
 * by category. The right panel lists the units the selected force can add. Edits go through the
 * local edit wrapper, which bumps a revision counter so the edited selection cards redraw. Save
 * first asks onSaveToFile for a path, then gets the roster from the view model's saveRoster and
 * writes it on the IO dispatcher. On success it calls onSaved; otherwise it shows an error.
 * Warnings from saving, the account, the state and validation are stacked above the editor.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.viewmodels.AvailableUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The roster editor: each force's selections by category with their options and counts, the units
 * the chosen force can add (searchable, previewed before adding), totals against the limits, the
 * roster's warnings, and Save, which writes through [onSaveToFile]'s path and then calls [onSaved].
 */
@Composable
fun DesktopRosterEditScreen(
    rosterName: String,
    gameSystemName: String,
    repositoryId: String,
    forces: List<ForceVO>,
    roster: RosterVO,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onSaveToFile: ((String?) -> Unit) -> Unit,
    fileUri: String? = null,
) {
    // The view model parses the repository's catalogues when built, so that runs off the UI thread.
    val viewModel by produceState<DesktopRosterEditViewModel?>(null, roster, repositoryId) {
        // Keyed on roster and repositoryId, so a new roster rebuilds the view model. A change to
        // rosterName, gameSystemName or forces alone does not.
        value = withContext(Dispatchers.IO) {
            DesktopRosterEditViewModel(rosterName, gameSystemName, repositoryId, initialForces = forces, initialRoster = roster)
        }
    }
    // Nothing below runs until the view model exists.
    val vm = viewModel ?: return Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    val state by vm.desktopState.collectAsState()
    val accountSaveError by vm.accountSaveError.collectAsState()
    val scope = rememberCoroutineScope()
    // Null means "the first force". See the fallback below.
    var selectedForceId by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    // Edits change the selections in place; a new revision redraws them even when the totals stay equal.
    var revision by remember { mutableIntStateOf(0) }
    // Runs the view-model change, then bumps revision, which is the key wrapping each
    // EditedSelection.
    val edit: (() -> Unit) -> Unit = { it(); revision++ }
    // Falls back to the first force when none is chosen or the chosen id is gone. It is null only
    // when the roster has no forces.
    val force = state.forces.firstOrNull { it.id == selectedForceId } ?: state.forces.firstOrNull()
    // Null means this force's units aren't cached yet, and the panel shows a spinner.
    val units = force?.let { state.availableUnitsPerForce[it.id] }
    // Follows the state itself rather than what one frame saw: a keystroke can clear a finished load before the next redraw.
    LaunchedEffect(force?.id) {
        // Starts a load only when the force has no cached units and isn't already the loading
        // force. loadAvailableUnitsForForce marks the force as loading before it launches, so the
        // next emission doesn't start a second load. Changing force cancels this collector and
        // starts one for the new force.
        vm.desktopState.collect { if (force != null && it.availableUnitsPerForce[force.id] == null && it.loadingUnitsForForce != force.id) vm.loadAvailableUnitsForForce(force) }
    }
    // Refetches suggestions when the force changes or the selection count changes, for example
    // after adding a unit.
    LaunchedEffect(force?.id, state.unitCount) { force?.let { vm.loadSynergySuggestions(it) } }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Column(Modifier.weight(1f)) {
                Text(rosterName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // With totalCost 1980, a limit of 2000, secondary cost 3 and 12 selections, the
                // line reads "1980 / 2000 pts · 3 · 12 selections". A secondary cost of zero or
                // less is left out.
                val limit = state.costLimit?.let { " / $it" }.orEmpty()
                val secondary = state.totalSecondaryCost.takeIf { it > 0 }?.let { " · $it" }.orEmpty()
                Text(
                    "${state.totalCost}$limit pts$secondary · ${state.unitCount} selections",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (state.isOverCostLimit) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (saving || state.isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            // Disabled while saving, so a second click can't start another save on top of the
            // first.
            Button(enabled = !saving, onClick = {
                saving = true
                saveError = null
                onSaveToFile { path ->
                    vm.saveRoster { toSave ->
                        if (toSave == null) {
                            // A null roster from saveRoster ends the save quietly, with no error
                            // message.
                            saving = false
                            return@saveRoster
                        }
                        scope.launch {
                            var savedPath: String? = null
                            // A path from onSaveToFile wins over fileUri. When both are null, the
                            // view model writes through the repository helper instead of to a
                            // chosen file.
                            withContext(Dispatchers.IO) { vm.saveRosterToFile(path ?: fileUri, toSave) { savedPath = it } }
                            saving = false
                            if (savedPath != null) onSaved() else saveError = "Couldn't save the roster. Please try again."
                        }
                    }
                }
            }) { Text("Save") }
        }
        // Shown in this order: save error, account error, shared-state error, repricing note, then
        // the roster's validation errors. Null entries drop out.
        val warnings = listOfNotNull(saveError, accountSaveError, state.error, state.repricingNote) +
            state.rosterValidationResult?.errors.orEmpty()
        warnings.forEach {
            Text(
                it,
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp)
                    .clickable(enabled = it == accountSaveError) { vm.clearAccountSaveError() },
                color = if (it == state.repricingNote) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Shown when there are suggestions or a load error. Toggling goes to the view model, which
        // also stores the minimized flag in preferences.
        if (state.synergySuggestions.isNotEmpty() || state.isSynergiesError) SynergiesPanel(state, vm::toggleSynergiesMinimized)
        HorizontalDivider()
        Row(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.weight(1f).fillMaxHeight(), contentPadding = PaddingValues(12.dp)) {
                state.forces.forEach { f ->
                    item {
                        // The header carries this force's own validation errors, and clicking it
                        // makes this the force the right panel adds to.
                        ForceHeader(f, selected = f.id == force?.id, errors = state.forceValidationResults[f.id]?.errors.orEmpty()) {
                            selectedForceId = f.id
                        }
                    }
                    selectionGroups(f, state.selectionsPerForce[f.id].orEmpty()).forEach { group ->
                        item {
                            Text(group.categoryName, Modifier.padding(top = 8.dp, bottom = 4.dp), style = MaterialTheme.typography.labelLarge)
                        }
                        items(group.selections) { selection ->
                            key(revision) {
                                EditedSelection(
                                    selection,
                                    onCount = { id, n -> edit { vm.setSelectionCount(f.id, id, n) } },
                                    onRemove = { id -> edit { vm.removeSelection(f.id, id) } },
                                )
                            }
                        }
                    }
                }
            }
            VerticalDivider()
            if (force != null) {
                AvailableUnitsPanel(
                    force = force,
                    units = units,
                    query = state.unitSearchQuery,
                    onQuery = {
                        vm.updateUnitSearchQuery(it)
                        vm.onCacheClearNeeded(force.id)
                    },
                    preview = { vm.constructPreviewSelection(force, it) },
                    onAdd = { unit -> edit { vm.addUnit(force, unit) } },
                    modifier = Modifier.width(360.dp).fillMaxHeight(),
                )
            }
        }
    }
}

/** Units players field together with the chosen force's, from the meta statistics; the header folds it away. */
@Composable
private fun SynergiesPanel(state: DesktopRosterEditViewModel.UiState, onToggle: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        // The header stays visible and clickable in both states. The arrow shows which state the
        // panel is in.
        Text("Unit synergies " + if (state.isSynergiesMinimized) "▸" else "▾", Modifier.clickable(onClick = onToggle), style = MaterialTheme.typography.labelLarge)
        // Minimized hides the error as well as the suggestions.
        if (state.isSynergiesMinimized) return@Column
        if (state.isSynergiesError) Text("Couldn't load suggestions.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        // Each suggestion reads like "Unit A + Unit B: reason".
        state.synergySuggestions.forEach { Text("${it.unitNames.joinToString(" + ")}: ${it.reason}", style = MaterialTheme.typography.bodySmall) }
    }
}

/** A force's selections by primary category, in the order of the force's categories. */
private fun selectionGroups(force: ForceVO, selections: List<SelectionVO>): List<DesktopSelectionGroup> {
    val order = force.categories.map { it.name }
    // A selection groups under its primary category, else its first category, else "Other". Names
    // missing from the force's categories share priority order.size and sort after the known ones.
    // For example, with force categories [HQ, Troops], an Elites group gets priority 2, after HQ
    // (0) and Troops (1). sortedBy is stable, so those trailing groups keep their order of first
    // appearance.
    return selections.groupBy { s -> (s.categories.firstOrNull { it.primary } ?: s.categories.firstOrNull())?.name ?: "Other" }
        .map { (name, list) -> DesktopSelectionGroup(name, list, order.indexOf(name).takeIf { it >= 0 } ?: order.size) }
        .sortedBy { it.priority }
}

@Composable
private fun ForceHeader(force: ForceVO, selected: Boolean, errors: List<String>, onSelect: () -> Unit) {
    // The selected force's card uses the secondary container color, and every other force uses
    // surface variant.
    Card(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(force.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(force.catalogueName, style = MaterialTheme.typography.bodySmall)
            errors.forEach { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** A selection's card with its count, then its options, each with a count and a remove button. */
@Composable
private fun EditedSelection(selection: SelectionVO, onCount: (String, Int) -> Unit, onRemove: (String) -> Unit) {
    Column(Modifier.padding(bottom = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Deleting from the card removes the whole selection. The close buttons below remove
            // single options.
            DesktopInformationalSelectionCard(selection, Modifier.weight(1f), onDelete = { onRemove(selection.id) })
            CountStepper(selection) { onCount(selection.id, it) }
        }
        selection.selections.forEach { option ->
            Row(Modifier.padding(start = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                // A custom name, when set, replaces the entry's own name.
                Text(option.customName ?: option.name, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                CountStepper(option) { onCount(option.id, it) }
                IconButton(onClick = { onRemove(option.id) }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Remove", modifier = Modifier.size(14.dp))
                }
            }
        }
    }
}

@Composable
private fun CountStepper(selection: SelectionVO, onCount: (Int) -> Unit) {
    // An unparseable number counts as 1. With "3", the buttons send 2 and 4. Minus is disabled at
    // 1, so the stepper never asks for less than 1, while plus has no upper bound.
    val count = selection.number.toIntOrNull() ?: 1
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onCount(count - 1) }, enabled = count > 1, modifier = Modifier.size(28.dp)) { Text("−") }
        Text("$count", style = MaterialTheme.typography.bodyMedium)
        IconButton(onClick = { onCount(count + 1) }, modifier = Modifier.size(28.dp)) { Text("+") }
    }
}

/** The units [force] can add, by category; a row shows its preview, + adds it. */
@Composable
private fun AvailableUnitsPanel(
    force: ForceVO,
    units: List<AvailableUnit>?,
    query: String,
    onQuery: (String) -> Unit,
    preview: (AvailableUnit) -> SelectionVO?,
    onAdd: (AvailableUnit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on force.id, so switching forces drops the open preview. The pair holds the clicked
    // unit and its preview, which may be null.
    var previewed by remember(force.id) { mutableStateOf<Pair<AvailableUnit, SelectionVO?>?>(null) }
    // Typed text stays local, so the field never waits for the view model's state to come back.
    var text by remember { mutableStateOf(query) }
    Column(modifier.padding(12.dp)) {
        Text("Add to ${force.name}", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                onQuery(it)
            },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            singleLine = true,
            placeholder = { Text("Search units") },
        )
        // While the units are loading only the spinner shows, and the list is not drawn.
        if (units == null) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            return@Column
        }
        if (units.isEmpty()) Text("No units found", color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyColumn {
            // groupBy keeps categories in order of first appearance. Units with no category go
            // under "Other".
            units.groupBy { it.categoryName ?: "Other" }.forEach { (category, list) ->
                item {
                    Text(category, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)
                }
                items(list) { unit ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // Clicking the previewed row again closes its preview. Clicking
                            // another row replaces the preview with a freshly built one for that
                            // unit.
                            previewed = if (previewed?.first == unit) null else unit to preview(unit)
                        }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(unit.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // Costs are rounded for display, so 92.5 shows as "93 pts". A unit with no
                        // cost shows no cost.
                        unit.cost?.let { Text("${it.roundToInt()} pts", style = MaterialTheme.typography.bodySmall) }
                        // Adds straight away, whether or not the unit has been previewed.
                        IconButton(onClick = { onAdd(unit) }, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Default.Add, contentDescription = "Add ${unit.name}", modifier = Modifier.size(16.dp))
                        }
                    }
                    // The preview card appears only under the row it belongs to. A null preview
                    // shows nothing.
                    previewed?.takeIf { it.first == unit }?.second?.let { DesktopInformationalSelectionCard(it, initiallyExpanded = true) }
                }
            }
        }
    }
}
