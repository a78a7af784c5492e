package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CatalogueBaseVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryBaseVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.roundToInt

/** The kinds of Research results, in the order the type chips show them. */
enum class SearchResultType { Action, Facet, Objective, Force, Rule, MacroMechanicsDevelopment, NanoMechanicsDevelopment }

/** One Research hit: a unit, upgrade, force organisation entry, rule or profile of the installed data. */
data class SearchResult(
    val resultType: SearchResultType,
    val name: String,
    val description: String,
    /** The catalogue or game system it is from. */
    val source: String,
    val id: String,
)

object ResearchSearch {
    /**
     * Everything in [sources] whose name or text contains [query], sorted by name. Units are [SearchResultType.Force],
     * force organisation entries [SearchResultType.MacroMechanicsDevelopment], upgrades
     * [SearchResultType.NanoMechanicsDevelopment]; profiles are stratagems/actions, objectives or other facets by type.
     */
    fun search(query: String, sources: List<CatalogueBaseVO>): List<SearchResult> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val results = LinkedHashMap<String, SearchResult>()
        for (source in sources) {
            fun add(type: SearchResultType, id: String, name: String, text: String) {
                if (name.contains(q, true) || text.contains(q, true)) results.putIfAbsent("$type/$id", SearchResult(type, name, text, source.name, id))
            }
            fun profile(p: ProfileVO) {
                val type = (p.typeName ?: source.profileTypes.firstOrNull { it.id == p.typeId }?.name).orEmpty().lowercase()
                val kind = when {
                    "stratagem" in type || "action" in type -> SearchResultType.Action
                    listOf("objective", "mission", "secondary", "tactic").any { it in type } -> SearchResultType.Objective
                    else -> SearchResultType.Facet
                }
                add(kind, p.id, p.name, p.characteristics.joinToString("\n") { "${it.name}: ${it.value}" })
            }
            fun rule(r: RuleVO) = add(SearchResultType.Rule, r.id, r.name, r.description.orEmpty())
            fun entry(e: SelectionEntryBaseVO) {
                if (e is SelectionEntryVO) add(if (e.type == "upgrade") SearchResultType.NanoMechanicsDevelopment else SearchResultType.Force, e.id, e.name, "")
                e.profiles.forEach(::profile)
                e.rules.forEach(::rule)
                (e.selectionEntries + e.selectionEntryGroups).forEach(::entry)
            }
            fun forceEntry(f: ForceEntryVO) {
                add(SearchResultType.MacroMechanicsDevelopment, f.id, f.name, "")
                f.forceEntries.forEach(::forceEntry)
            }
            source.forceEntries.forEach(::forceEntry)
            (source.selectionEntries + source.sharedSelectionEntries + source.sharedSelectionEntryGroups).forEach(::entry)
            (source.rules + source.sharedRules).forEach(::rule)
            source.sharedProfiles.forEach(::profile)
        }
        return results.values.sortedBy { it.name.lowercase() }
    }
}

data class InsightCount(val name: String, val count: Int)

/** A fact about a keyword of the roster, with links to read more. */
data class InsightSnippet(val keyword: String, val body: String, val links: List<String> = emptyList())

data class ArmyRanking(val name: String, val ranking: Int, val percent: Float)

class FileInsights(
    /** The most common unit keywords (categories). */
    val topKeywords: List<InsightCount>,
    /** Units per primary category (HQ, Troops, …). */
    val topTypes: List<InsightCount>,
    /** Points per primary category. */
    val unitComposition: StateFlow<List<InsightCount>?>,
    val snippets: List<InsightSnippet>,
)

/**
 * The Insights tab of a roster's file details, computed from its units. Snippets come from
 * [snippetFor] (a keyword's fact, if any) and rankings from [armyRankings], both supplied by the app.
 */
class FileInfoViewModel(
    force: ForceInterface,
    snippetFor: (String) -> InsightSnippet? = { null },
    val armyRankings: StateFlow<List<ArmyRanking>> = MutableStateFlow(emptyList()),
) {
    val insights: FileInsights?

    init {
        val units = force.units
        fun primary(u: GenericUnit) = (u.selection.categories.firstOrNull { it.primary } ?: u.selection.categories.firstOrNull())?.name ?: "Other"
        fun top(names: List<String>) = names.groupingBy { it }.eachCount().map { InsightCount(it.key, it.value) }.sortedByDescending { it.count }.take(10)
        val keywords = top(units.flatMap { it.keywords.distinct() })
        insights = if (units.isEmpty()) null else FileInsights(
            topKeywords = keywords,
            topTypes = top(units.map(::primary)),
            unitComposition = MutableStateFlow(units.groupBy(::primary).map { (name, list) -> InsightCount(name, list.sumOf { it.cost }.roundToInt()) }.sortedByDescending { it.count }),
            snippets = keywords.mapNotNull { snippetFor(it.name) },
        )
    }
}
