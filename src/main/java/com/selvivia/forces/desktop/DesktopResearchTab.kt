/*
 * Loads every installed game system and its catalogues once, off the UI thread, then searches them
 * as the user types. The search waits for a pause in typing before it runs. The results are
 * narrowed to one result type when a type is chosen, reordered by the chosen sort, and listed
 * lazily. The query, sort and type filter are the screen's shared state, read by the header menu,
 * the search field, the chip row, the summary row and the list. A spinner shows until the sources
 * have loaded.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.CatalogueBaseVO
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.viewmodels.ResearchSearch
import com.selvivia.forcescore.viewmodels.SearchResult
import com.selvivia.forcescore.viewmodels.SearchResultType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

private typealias ResearchSingletons = `ComposableSingletons$DesktopResearchScreenKt`

/** How the Research results are ordered. */
private enum class ResearchSort(val label: String) { Name("Name"), Type("Type"), Source("Source") }

/** Every installed game system with its catalogues; a system whose files don't read is left out. */
internal fun installedResearchSources(repositoryHelper: RepositoryHelper): List<CatalogueBaseVO> =
    repositoryHelper.flattenedGameSystems.flatMap { system ->
        runCatching {
            // The game system comes first, then each catalogue named for it. Because one
            // runCatching wraps them all, a single unreadable catalogue drops the whole system,
            // not just that catalogue.
            listOf(repositoryHelper.getGameSystem(system.repository, system.version, system.gameSystemFilename)) +
                repositoryHelper.getCatalogueNames(system.repository, system.version, system.id)
                    .map { repositoryHelper.getCatalogue(system.repository, system.version, it) }
        }.getOrDefault(emptyList())
    }

/** The Research tab: searches the units, rules and profiles of every installed repository. */
@Composable
fun DesktopResearchScreen(modifier: Modifier = Modifier) {
    val repositoryHelper: RepositoryHelper = koinInject()
    // Starting from null, not an empty list, lets the screen tell "still loading" (a spinner,
    // below) apart from "nothing installed". Keying on repositoryHelper reloads the sources if a
    // different helper is injected.
    val sources by produceState<List<CatalogueBaseVO>?>(null, repositoryHelper) {
        value = withContext(Dispatchers.IO) { installedResearchSources(repositoryHelper) }
    }
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(ResearchSort.Name) }
    var sortMenuOpen by remember { mutableStateOf(false) }
    // Kept as a State holder rather than a delegated var, so it can be handed to
    // ResearchResultTypeChipItem as is.
    val selectedType = remember { mutableStateOf<SearchResultType?>(null) }
    // Restarted on every keystroke, so the search runs once typing pauses.
    val results by produceState(emptyList<SearchResult>(), query, sources) {
        // When query or sources change, produceState cancels the running block, so a keystroke
        // within 250 ms drops the pending search. Typing "abc" quickly runs one search, for "abc".
        // While sources is still null the search covers an empty list. It runs again once sources
        // arrive, because sources is a key.
        delay(250)
        value = withContext(Dispatchers.Default) { ResearchSearch.search(query, sources.orEmpty()) }
    }
    // Name keeps the order ResearchSearch returned. Type orders by the enum's declaration order
    // and Source orders case-insensitively. sortedBy is stable, so ties keep the search order.
    // Keyed on selectedType.value as well, so picking a chip recomputes the list.
    val shown = remember(results, sort, selectedType.value) {
        val ofType = results.filter { selectedType.value == null || it.resultType == selectedType.value }
        when (sort) {
            ResearchSort.Name -> ofType
            ResearchSort.Type -> ofType.sortedBy { it.resultType.ordinal }
            ResearchSort.Source -> ofType.sortedBy { it.source.lowercase() }
        }
    }

    Column(modifier.fillMaxSize()) {
        // The sort menu marks the current sort in bold, and picking an entry closes the menu.
        DesktopWindowHeader(title = "Research") {
            Box {
                IconButton(onClick = { sortMenuOpen = true }, content = ResearchSingletons.sortIcon)
                DropdownMenu(expanded = sortMenuOpen, onDismissRequest = { sortMenuOpen = false }) {
                    ResearchSort.entries.forEach {
                        DropdownMenuItem(
                            text = { Text(it.label, fontWeight = if (it == sort) FontWeight.Bold else null) },
                            onClick = { sort = it; sortMenuOpen = false },
                        )
                    }
                }
            }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = ResearchSingletons.searchPlaceholder,
            leadingIcon = ResearchSingletons.searchIcon,
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton(onClick = { query = "" }, content = ResearchSingletons.clearSearchIcon) }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
        )
        Box(Modifier.padding(horizontal = 24.dp)) {
            // The chip row is given every result, not the type-filtered list.
            ResearchResultTypeChipItem(selectedType, results, SearchResultType.entries)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            // The count shows only for a non-blank query. A whitespace-only query shows no count,
            // but it still gets the Clear button below, because that button checks isNotEmpty.
            if (query.isNotBlank()) Text("${shown.size} results", style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
            // While a type filter is active it shows as a chip, and clicking the chip removes the
            // filter.
            selectedType.value?.let { type ->
                InputChip(
                    selected = true,
                    onClick = { selectedType.value = null },
                    label = { Text(researchResultHeader(type)) },
                    trailingIcon = ResearchSingletons.removeFilterIcon,
                )
            }
            if (query.isNotEmpty()) TextButton(onClick = { query = "" }, content = ResearchSingletons.clearText)
        }
        when {
            // The loading check comes first, so the no-results message never appears before the
            // sources exist.
            sources == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(48.dp)) }
            // The empty message is only for a real query. A blank query with no results falls
            // through to an empty list.
            query.isNotBlank() && shown.isEmpty() -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("No results for “$query”.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Resets the query and the type filter but leaves the sort as chosen.
                TextButton(onClick = { query = ""; selectedType.value = null }, content = ResearchSingletons.clearAllText)
            }
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp)) {
                // The key joins type, source and id, so the same id from two sources or two result
                // types still gets a distinct key.
                items(shown, key = { "${it.resultType}/${it.source}/${it.id}" }) { ResearchResultRow(it) }
            }
        }
    }
}

/** A result's name, type and source, and the start of its text. */
@Composable
internal fun ResearchResultRow(result: SearchResult) {
    // Blank descriptions add no line at all. Long ones stop at six lines with an ellipsis.
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(result.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Text(
            "${researchResultHeader(result.resultType)} · ${result.source}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
        )
        if (result.description.isNotBlank()) {
            Text(result.description, style = MaterialTheme.typography.bodySmall, maxLines = 6, overflow = TextOverflow.Ellipsis)
        }
    }
}
