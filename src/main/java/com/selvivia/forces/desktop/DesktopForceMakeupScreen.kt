/*
 * Builds the forces step of roster creation from the view model's state flow: a header with Cancel
 * and Next, a two-tab row, and a body chosen by the tab and a local picking flag. The Forces list
 * comes from forcesTab, which stops after a loading or error item. Add Force sets picking, which
 * swaps the list for AddForcePicker until the picker calls onDone. The picker lists catalogue
 * names grouped by their " - " parts, then, once one is chosen, the force entries of the game
 * system and that catalogue. The Catalogues tab finds the game system by a composed id and builds
 * its own RepositoryViewModel.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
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
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.viewmodels.RepositoryViewModel
import org.koin.compose.koinInject

private typealias Singletons = ComposableSingletonsDesktopForceMakeupScreenKt

/**
 * The second step of a new roster: its cost limits and forces (Add Force picks a catalogue, then a
 * force entry of it), and a Catalogues tab with the game system's catalogue files. Next hands the
 * roster on once it has a force.
 */
@Composable
fun DesktopForceMakeupScreen(
    viewModel: DesktopForceMakeupViewModel,
    snackbarHostState: SnackbarHostState,
    onCancel: () -> Unit,
    onNext: (RosterVO) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val uselessKnowledgeHelper = koinInject<UselessKnowledgeHelper>()
    // Rebuilt only when the forces list changes, so the rows index into the same list whose size
    // forcesTab uses for its items.
    val rowContent = remember(state.forces) {
        DesktopForceMakeupItemContent(state.forces, uselessKnowledgeHelper, RoundedCornerShape(12.dp), viewModel)
    }
    // Index 0 is Forces and 1 is Catalogues, matching the order of the labels below.
    var tab by remember { mutableStateOf(0) }
    // True while AddForcePicker replaces the forces list; only the picker's onDone sets it back.
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        DesktopWindowHeader(title = viewModel.rosterName) {
            TextButton(onClick = onCancel, content = Singletons.cancelButtonContent)
            // Next hands on the roster only when it is non-null, so a click while it is null does
            // nothing even if canProceed is true.
            Button(
                onClick = { state.roster?.let(onNext) },
                enabled = state.canProceed,
                content = Singletons.nextButtonContent,
            )
        }
        SecondaryTabRow(selectedTabIndex = tab) {
            listOf("Forces", "Catalogues").forEachIndexed { i, label ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
            }
        }
        when {
            // The Catalogues tab is checked before picking. Switching tabs hides the picker but
            // leaves picking true, so returning to Forces shows the picker again.
            tab == 1 -> CataloguesTab(viewModel.repositoryId, snackbarHostState)
            picking -> AddForcePicker(viewModel, state.availableCatalogues, onDone = { picking = false })
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                forcesTab(state, viewModel, rowContent, onAddForce = { picking = true })
            }
        }
    }
}

private fun LazyListScope.forcesTab(
    state: DesktopForceMakeupState,
    viewModel: DesktopForceMakeupViewModel,
    rowContent: DesktopForceMakeupItemContent,
    onAddForce: () -> Unit,
) {
    // While loading, the return skips every other item, including the Add Force button.
    if (state.isLoading) {
        item(content = Singletons.loadingGameSystemItem)
        return
    }
    // An error message likewise replaces the whole list with one line.
    state.errorMessage?.let { message ->
        item { Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 16.dp)) }
        return
    }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 12.dp)) {
            state.costLimits.forEach { limit ->
                OutlinedTextField(
                    value = limit.value,
                    onValueChange = { viewModel.setCostLimit(limit, it) },
                    label = { Text(limit.name) },
                    singleLine = true,
                    modifier = Modifier.width(160.dp),
                )
            }
        }
    }
    items(state.forceWarnings.size) { i ->
        Text(state.forceWarnings[i].message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    if (state.forces.isEmpty()) item(content = Singletons.noForcesCard)
    // Each row is drawn by the remembered row content, invoked with its index.
    items(state.forces.size) { index -> with(rowContent) { invoke(index) } }
    item(content = Singletons.spacerItem)
    item { OutlinedButton(onClick = onAddForce, content = Singletons.addForceButtonContent) }
}

/** Catalogue names "Group - Base - Army" nest under their group and base; others stand alone. */
@Composable
private fun AddForcePicker(viewModel: DesktopForceMakeupViewModel, catalogues: List<String>, onDone: () -> Unit) {
    var catalogue by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(setOf<String>()) }
    val toggle = { key: String -> expanded = if (key in expanded) expanded - key else expanded + key }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back first leaves the chosen catalogue. It closes the picker only when no catalogue
            // is chosen.
            IconButton(onClick = { if (catalogue != null) catalogue = null else onDone() }, content = Singletons.backIcon)
            Text(catalogue ?: "Choose an army", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = onDone, content = Singletons.smallCancelButtonContent)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The state-backed var is copied into a val, so it can be used as non-null in the
            // lambdas below.
            val chosen = catalogue
            if (chosen != null) {
                item {
                    // Keyed on the chosen catalogue, so a new choice starts from null. The list
                    // stays empty until the effect fills it.
                    var entries by remember(chosen) { mutableStateOf<List<ForceEntryVO>?>(null) }
                    LaunchedEffect(chosen) {
                        // Depth-first: each entry is followed by its nested entries. A containing
                        // B containing C, then D, gives A, B, C, D.
                        fun flatten(list: List<ForceEntryVO>): List<ForceEntryVO> = list.flatMap { listOf(it) + flatten(it.forceEntries) }
                        // Game system entries come before catalogue entries, and a missing game
                        // system or catalogue adds nothing. Hidden entries are removed after
                        // flattening, so visible children of a hidden entry still appear.
                        entries = flatten(viewModel.gameSystem?.forceEntries.orEmpty() + viewModel.findCatalogueByName(chosen)?.forceEntries.orEmpty())
                            .filterNot { it.hidden }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        entries?.forEach { entry ->
                            PickerRow(entry.name) {
                                // The force is added first, then onDone closes the picker.
                                viewModel.addForce(entry, chosen)
                                onDone()
                            }
                        }
                    }
                }
                // Ends the builder, so the catalogue tree is not shown while a catalogue is
                // chosen.
                return@LazyColumn
            }
            // The group is the text before the first " - ", or empty when there is none: "X - Y -
            // Z" gives "X", and "W" gives "". groupBy keeps first-appearance order.
            catalogues.groupBy { it.split(" - ").let { p -> if (p.size > 1) p[0] else "" } }.forEach { (group, inGroup) ->
                if (group.isEmpty()) {
                    // Ungrouped names are listed in full, with no header, at their group's place
                    // in the order.
                    inGroup.forEach { name -> item { PickerRow(name) { catalogue = name } } }
                    return@forEach
                }
                item { Singletons.groupHeaderCard(group, inGroup.size, group in expanded) { toggle(group) } }
                // A collapsed group shows only its header.
                if (group !in expanded) return@forEach
                // A base exists only with at least three parts, so "X - Z" has an empty base and
                // is listed directly under its group.
                inGroup.groupBy { it.split(" - ").let { p -> if (p.size > 2) p[1] else "" } }.forEach { (base, inBase) ->
                    val key = "$group/$base"
                    if (base.isNotEmpty()) {
                        item { Singletons.baseRowCard(base, inBase.size, key in expanded) { toggle(key) } }
                    }
                    if (base.isEmpty() || key in expanded) {
                        // Rows show only the last part, but a click selects the full name. The
                        // Legends badge shows when the full name contains "Legends", with case
                        // taken into account.
                        inBase.forEach { name -> item { PickerRow(name.split(" - ").last(), name.contains("Legends")) { catalogue = name } } }
                    }
                }
            }
        }
    }
}

@Composable
private fun PickerRow(label: String, legends: Boolean = false, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        if (legends) {
            Surface(Modifier.size(14.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, content = Singletons.legendsBadgeIcon)
        }
    }
}

/** The catalogue files of the chosen game system, each downloadable (Pro) to the Downloads folder. */
@Composable
private fun CataloguesTab(repositoryId: String, snackbarHostState: SnackbarHostState) {
    val repositoryHelper = koinInject<RepositoryHelper>()
    val pro = koinInject<ProSubscription>()
    // Matches the repository id and game system file name joined by "|||". With no match the
    // function returns, and nothing is drawn, not even the dialog.
    val entry = remember(repositoryId) {
        repositoryHelper.getFlattenedGameSystems().firstOrNull { "${it.repository.id}|||${it.gameSystemFilename}" == repositoryId }
    } ?: return
    val viewModel = remember(entry) { RepositoryViewModel(repositoryHelper, entry) }
    // A failure reading the names gives an empty list and so an empty tab.
    val names = remember(entry) { runCatching { viewModel.catalogueNames }.getOrDefault(emptyList()) }
    // Kept as a State object, not a value, and handed to the rows as it is.
    val isLoadingDownload = viewModel.isLoadingDownload.collectAsState()
    val downloaded by viewModel.downloadedFile.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    // These holders are passed to CataloguesTabItem. showProRequired also drives the dialog below.
    val downloadCatalogueFileName = remember { mutableStateOf<String?>(null) }
    val menuForCatalogue = remember { mutableStateOf<String?>(null) }
    val showProRequired = remember { mutableStateOf(false) }
    // Keyed only on the names, although it also holds the view model and the state holders.
    val item = remember(names) {
        CataloguesTabItem(names, isLoadingDownload, downloadCatalogueFileName, menuForCatalogue, pro, viewModel, showProRequired)
    }
    // A saved file's message takes priority over an error. The effect runs again only when either
    // value changes.
    LaunchedEffect(downloaded, error) {
        (downloaded?.let { "Saved to ${it.absolutePath}" } ?: error)?.let { snackbarHostState.showSnackbar(it) }
    }
    // Each item calls the remembered row object with its item scope and index.
    LazyColumn(Modifier.fillMaxSize()) { items(names.size) { index -> item(this, index) } }
    // Either dialog button or a dismiss clears the flag, which closes the dialog.
    if (showProRequired.value) {
        AlertDialog(
            onDismissRequest = { showProRequired.value = false },
            confirmButton = { TextButton(onClick = { showProRequired.value = false }) { Text("OK") } },
            title = { Text("Forces Pro") },
            text = { Text("Downloading catalogue files needs Forces Pro.") },
        )
    }
}
