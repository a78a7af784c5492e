/*
 * Gathers stratagems from the catalogues of the open roster and lists them in a desktop tab.
 * rosterCatalogues collects the game system, the roster's catalogues and the libraries they link.
 * stratagemsIn walks each of those sources and turns matching profiles, rules and entries into
 * SearchResult rows. DesktopStratagemsScreen runs both on the IO dispatcher whenever the force
 * changes, then shows a message, a spinner or the list.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.CatalogueBaseVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryBaseVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.cache.CatalogueCache
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.viewmodels.SearchResult
import com.selvivia.forcescore.viewmodels.SearchResultType
import com.selvivia.forcesmodels.ForceInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/** The game system and catalogues (with the libraries they link) of [force]'s roster, from the cache or the installed files. */
internal fun rosterCatalogues(force: ForceInterface, repositoryHelper: RepositoryHelper, cache: CatalogueCache): List<CatalogueBaseVO> {
    val roster = force.roster
    // With no repository for the roster's game system, an empty list is returned and the screen
    // reports no stratagems.
    val entry = repositoryHelper.findRepositoryForGameSystem(roster.gameSystemId, roster.gameSystemName) ?: return emptyList()
    // Tries the cache by id, then by name, then loads by name from the repository; a failed load
    // gives null, so that catalogue is skipped.
    fun catalogue(id: String, name: String): CatalogueVO? =
        cache.get(id) ?: cache.get(name) ?: runCatching { repositoryHelper.getCatalogue(entry.repository, entry.version, name) }.getOrNull()
    val catalogues = roster.forces.mapNotNull { catalogue(it.catalogueId, it.catalogueName) }
    // Only links of the roster's own catalogues are followed, one level deep; a library's own
    // links are not.
    val libraries = catalogues.flatMap { it.catalogueLinks }.mapNotNull { catalogue(it.targetId, it.name) }
    val gameSystem = runCatching { repositoryHelper.getGameSystem(entry.repository, entry.version, entry.gameSystemFilename) }.getOrNull()
    // distinctBy keeps the first occurrence, so the game system wins over a catalogue with the
    // same id, and catalogues win over libraries.
    return (listOfNotNull(gameSystem) + catalogues + libraries).distinctBy { it.id }
}

/** Profiles, rules and entries of [sources] whose type or name says "stratagem", and everything under an entry named so. */
internal fun stratagemsIn(sources: List<CatalogueBaseVO>): List<SearchResult> = sources.flatMap { source ->
    val found = LinkedHashMap<String, SearchResult>()
    fun isStratagem(text: String?) = text?.contains("stratagem", ignoreCase = true) == true
    // putIfAbsent keeps the first hit per id within one source; the same id in two sources gives
    // two rows.
    fun add(id: String, name: String, text: String) = found.putIfAbsent(id, SearchResult(SearchResultType.Action, name, text, source.name, id))
    fun profile(p: ProfileVO, marked: Boolean) {
        // A profile without a type name takes the name of the source's profile type with the
        // matching id.
        val type = p.typeName ?: source.profileTypes.firstOrNull { it.id == p.typeId }?.name
        if (marked || isStratagem(type)) add(p.id, p.name, p.characteristics.joinToString("\n") { "${it.name}: ${it.value}" })
    }
    fun rule(r: RuleVO, marked: Boolean) {
        if (marked || isStratagem(r.name)) add(r.id, r.name, r.description.orEmpty())
    }
    fun entry(e: SelectionEntryBaseVO, marked: Boolean) {
        // Once an entry's name contains "stratagem", every profile, rule and nested entry or group
        // beneath it is added whatever its own name, so a profile of type "Ability" inside an
        // entry named "Stratagems" is still listed.
        val inside = marked || isStratagem(e.name)
        e.profiles.forEach { profile(it, inside) }
        e.rules.forEach { rule(it, inside) }
        (e.selectionEntries + e.selectionEntryGroups).forEach { entry(it, inside) }
    }
    (source.selectionEntries + source.sharedSelectionEntries + source.sharedSelectionEntryGroups).forEach { entry(it, false) }
    (source.rules + source.sharedRules).forEach { rule(it, false) }
    source.sharedProfiles.forEach { profile(it, false) }
    // Each source keeps its walk order of entries, then rules, then shared profiles; the combined
    // list is then sorted by lowercase name.
    found.values
}.sortedBy { it.name.lowercase() }

/** The Stratagems tab: the stratagems the open roster's catalogues hold. */
@Composable
fun DesktopStratagemsScreen(force: ForceInterface?, modifier: Modifier = Modifier) {
    val repositoryHelper: RepositoryHelper = koinInject()
    val catalogueCache: CatalogueCache = koinInject()
    val stratagems by produceState<List<SearchResult>?>(null, force) {
        // Reset to null first, so a change of force shows the spinner instead of the previous
        // roster's stratagems.
        value = null
        value = force?.let {
            // Any exception while gathering or scanning becomes an empty list, which shows the
            // no-stratagems message.
            withContext(Dispatchers.IO) { runCatching { stratagemsIn(rosterCatalogues(it, repositoryHelper, catalogueCache)) }.getOrDefault(emptyList()) }
        }
    }
    Column(modifier.fillMaxSize()) {
        DesktopWindowHeader(title = "Stratagems")
        val list = stratagems
        when {
            // Checked before the list, since the state stays null whenever there is no force.
            force == null -> StratagemsMessage("Open a roster to see the stratagems of its catalogues.")
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(48.dp)) }
            list.isEmpty() -> StratagemsMessage("The roster's catalogues hold no stratagems.")
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp)) {
                items(list, key = { "${it.source}/${it.id}" }) { ResearchResultRow(it) }
            }
        }
    }
}

@Composable
private fun StratagemsMessage(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
