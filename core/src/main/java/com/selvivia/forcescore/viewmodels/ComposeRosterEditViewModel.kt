package com.selvivia.forcescore.viewmodels

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.selvivia.bsparse.vo.CostTypeVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.EntryContext
import com.selvivia.forcescore.modifiers.flatten
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.usecases.ProcessCatalogueLinksUseCase
import com.selvivia.forcescore.usecases.ResolveCatalogueForForceUseCase
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.utils.backendClient
import com.selvivia.forcescore.validation.RosterValidator
import com.selvivia.forcescore.validation.ValidationResult
import com.selvivia.forcesmodels.network.MultiUnitSuggestion
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

/** A unit a force can add: a root entry (through [entryLink], empty for a bare entry), its name, category and cost. */
data class AvailableUnit(
    val entryLink: EntryLinkVO,
    val selectionEntry: SelectionEntryVO,
    val name: String,
    val categoryName: String?,
    /** In the game system's primary cost type, modifiers applied; null when the entry has no such cost. */
    val cost: Double?,
)

/** The selection the user is editing (options, notes, name). */
data class EditSelectionState(val selection: SelectionVO)

data class ComposeRosterEditState(
    val forces: List<ForceVO> = emptyList(),
    val selectionsPerForce: Map<String, List<SelectionVO>> = emptyMap(),
    val totalCost: Int = 0,
    val costLimit: Int? = null,
    val costLimitsByTypeId: Map<String, Int> = emptyMap(),
    val totalSecondaryCost: Int = 0,
    val unitCount: Int = 0,
    /** Set when the totals stored in the opened roster disagreed with its selections and were recalculated. */
    val repricingNote: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isOverCostLimit: Boolean = false,
    val forceValidationResults: Map<String, ValidationResult> = emptyMap(),
    val rosterValidationResult: ValidationResult? = null,
    val unitSearchQuery: String = "",
    val synergySuggestions: List<MultiUnitSuggestion> = emptyList(),
    val suggestionsForForce: String? = null,
    val isSynergiesLoading: Boolean = false,
    val isSynergiesError: Boolean = false,
)

/** The selection this unit gives when added to [force] (see [SelectionConstructor]). */
internal fun AvailableUnit.construct(resources: RosterEditingResources, force: ForceVO?, roster: RosterVO?): SelectionVO {
    val catalogue = resources.catalogue ?: CatalogueVO()
    return if (entryLink.targetId.isNotEmpty()) {
        SelectionConstructor.construct(entryLink, resources, selectionEntry, catalogue, resources.linked, force, roster)
    } else {
        SelectionConstructor.construct(selectionEntry, resources, catalogue, resources.linked, force, roster)
    }
}

/** Sums the costs of every selection by cost type and writes the visible types' totals into the roster's costs. */
internal fun RosterVO.updateTotals(costTypes: List<CostTypeVO>): Map<String, Double> {
    val totals = forces.flatMap { listOf(it) + it.forces }.flatMap { f -> f.selections.flatMap { it.flatten() } }.flatMap { it.costs }
        .groupBy { it.typeId }.mapValues { (_, costs) -> costs.sumOf { it.value } }
    val visible = costTypes.filterNot { it.hidden }
    if (visible.isNotEmpty()) costs = visible.map { t -> CostVO().apply { name = t.name; typeId = t.id; value = totals[t.id] ?: 0.0 } }.toMutableList()
    return totals
}

/** The units [force] can add from these resources: root entries not hidden, in the force's categories. */
internal fun RosterEditingResources.availableUnits(force: ForceVO?, roster: RosterVO?): List<AvailableUnit> {
    val context = EntryContext(roster, force)
    val categories = force?.categories?.map { it.entryId }?.toSet().orEmpty()
    val costType = primaryCostTypeId
    val candidates = rootSelectionEntryLinks.mapNotNull { link -> entry(link.targetId)?.let { link to it } } +
        rootSelectionEntries.map { EntryLinkVO() to it }
    return candidates.mapNotNull { (link, entry) ->
        val owners = listOf(link, entry)
        val category = (link.categoryLinks + entry.categoryLinks).let { links -> links.firstOrNull { it.primary } ?: links.firstOrNull() }
        if (context.hidden(owners, entry.hidden || link.hidden)) return@mapNotNull null
        if (categories.isNotEmpty() && category != null && category.targetId !in categories) return@mapNotNull null
        AvailableUnit(
            entryLink = link,
            selectionEntry = entry,
            name = context.text(owners, "name", link.name.ifBlank { entry.name }),
            categoryName = category?.let { categoryName(it.targetId) ?: it.name },
            cost = entry.costs.firstOrNull { it.typeId == costType }?.let { context.number(owners, it.typeId, it.value) },
        )
    }.sortedWith(compareBy({ it.categoryName }, { it.name }))
}

/**
 * Edits a roster's forces: adds units from the catalogues, changes and removes selections, and keeps
 * [state] (costs, limits, validation) current. Subclasses supply catalogues through
 * [loadResourcesForForce] or [catalogueCache] and [gameSystem].
 */
open class ComposeRosterEditViewModel(
    val rosterName: String,
    val gameSystemName: String,
    val repositoryId: String,
    initialForces: List<ForceVO>,
    initialRoster: RosterVO?,
) : ViewModel() {
    var roster: RosterVO? = initialRoster ?: RosterVO().apply {
        name = rosterName
        forces = initialForces.toMutableList()
    }
    var gameSystem: GameSystemVO? = null

    /** Parsed catalogues by name, id and file name. */
    val catalogueCache: MutableMap<String, CatalogueVO> = mutableMapOf()

    private val resourcesByForce = ConcurrentHashMap<String, RosterEditingResources>()
    private val storedTotal = initialRoster?.costs?.firstOrNull()
    private var edited = false
    private val _state = MutableStateFlow(ComposeRosterEditState(forces = roster?.forces.orEmpty().toList()))
    val state: StateFlow<ComposeRosterEditState> = _state.asStateFlow()

    /** Resources for [force] from [gameSystem] and the catalogues in [catalogueCache]; null until both are there. */
    open fun loadResourcesForForce(force: ForceVO): RosterEditingResources? {
        val gs = gameSystem ?: return null
        val all = catalogueCache.values.distinctBy { it.id }
        val catalogue = ResolveCatalogueForForceUseCase().execute(force, catalogueCache::get) { all } ?: return null
        return RosterEditingResources().also {
            it.gameSystem = gs
            it.catalogue = catalogue
            ProcessCatalogueLinksUseCase().execute(catalogue, all, it)
        }
    }

    open fun getOrLoadResourcesForForce(force: ForceVO): RosterEditingResources? =
        resourcesByForce[force.id] ?: loadResourcesForForce(force)?.also { resourcesByForce[force.id] = it }

    /** Called when what [forceId] may add has changed, so cached unit lists are dropped. */
    open fun onCacheClearNeeded(forceId: String) {}

    fun getFilteredAvailableUnits(force: ForceVO): List<AvailableUnit> {
        val query = _state.value.unitSearchQuery.trim()
        return getOrLoadResourcesForForce(force)?.availableUnits(force, roster).orEmpty()
            .filter { query.isEmpty() || it.name.contains(query, true) || it.categoryName?.contains(query, true) == true }
    }

    fun updateUnitSearchQuery(query: String) {
        _state.value = _state.value.copy(unitSearchQuery = query)
    }

    /** Adds [unit] to [force] as a new selection with the children it requires; null when the force's catalogue is missing. */
    fun addUnit(force: ForceVO, unit: AvailableUnit): SelectionVO? {
        val selection = unit.construct(getOrLoadResourcesForForce(force) ?: return null, force, roster)
        force.selections += selection
        changed(force.id)
        return selection
    }

    /** Removes the selection [selectionId] wherever it sits in the force. */
    fun removeSelection(forceId: String, selectionId: String) {
        val force = findForce(forceId) ?: return
        fun remove(list: MutableList<SelectionVO>): Boolean = list.removeIf { it.id == selectionId } || list.any { remove(it.selections) }
        if (remove(force.selections)) changed(forceId)
    }

    /** Sets how many [selectionId] stands for, scaling its costs with it. */
    fun setSelectionCount(forceId: String, selectionId: String, count: Int) {
        val force = findForce(forceId) ?: return
        val selection = force.selections.flatMap { it.flatten() }.firstOrNull { it.id == selectionId } ?: return
        val old = selection.number.toDoubleOrNull()?.takeIf { it > 0 } ?: 1.0
        selection.costs.forEach { it.value = it.value / old * count }
        selection.number = count.coerceAtLeast(1).toString()
        changed(forceId)
    }

    private fun findForce(forceId: String) = roster?.forces?.flatMap { listOf(it) + it.forces }?.firstOrNull { it.id == forceId }

    private fun changed(forceId: String) {
        edited = true
        onCacheClearNeeded(forceId)
        updateState()
    }

    /** Recomputes totals, limits and validation from [roster], and writes the totals into the roster's costs. */
    fun updateState() {
        val r = roster ?: return
        val forces = r.forces.flatMap { listOf(it) + it.forces }
        val costTypes = gameSystem?.costTypes?.filterNot { it.hidden }.orEmpty()
        val totals = r.updateTotals(costTypes)
        val primary = costTypes.firstOrNull()?.id ?: r.costLimits.firstOrNull()?.typeId ?: totals.keys.firstOrNull()
        val secondary = costTypes.getOrNull(1)?.id
        val limits = r.costLimits.mapNotNull { l -> l.value.toDoubleOrNull()?.takeIf { it > 0 }?.let { l.typeId to it.roundToInt() } }.toMap()
        val results = forces.associate { f -> f.id to (getOrLoadResourcesForForce(f)?.let { RosterValidator.validateForce(f, r, it) } ?: ValidationResult()) }
        val forceEntries = forces.mapNotNull { f -> getOrLoadResourcesForForce(f)?.forceEntry(f.entryId) }
        val over = limits.filter { (type, limit) -> (totals[type] ?: 0.0) > limit }
        val rosterErrors = RosterValidator.forceEntryErrors(r, forceEntries) +
            over.map { (type, limit) -> "Over the ${costTypes.firstOrNull { it.id == type }?.name ?: type} limit: ${totals[type]?.roundToInt()} / $limit" }
        val total = (totals[primary] ?: 0.0).roundToInt()
        val stored = storedTotal?.takeIf { it.typeId == primary }?.value?.roundToInt()
        _state.value = _state.value.copy(
            forces = forces,
            selectionsPerForce = forces.associate { it.id to it.selections.toList() },
            totalCost = total,
            costLimit = limits[primary],
            costLimitsByTypeId = limits,
            totalSecondaryCost = (totals[secondary] ?: 0.0).roundToInt(),
            unitCount = forces.sumOf { it.selections.size },
            repricingNote = stored?.takeIf { it != total && gameSystem != null && !edited }?.let { "Totals recalculated from the roster's selections: $it → $total" },
            isLoading = false,
            isOverCostLimit = over.isNotEmpty(),
            forceValidationResults = results,
            rosterValidationResult = ValidationResult(rosterErrors),
        )
    }

    /** The backend's suggestions of units fielded together in [force]'s faction, around the units it holds; a failure shows as an error. */
    suspend fun loadSynergySuggestions(force: ForceVO) {
        _state.value = _state.value.copy(suggestionsForForce = force.id, isSynergiesLoading = true, isSynergiesError = false)
        val suggestions = runCatching {
            backendClient.get("${ServerConfig.baseUrl}/api/meta/synergies") {
                parameter("gameSystem", roster?.gameSystemName)
                parameter("faction", force.catalogueName)
                parameter("units", force.selections.joinToString(",") { it.name })
            }.body<List<MultiUnitSuggestion>>()
        }
        _state.value = _state.value.copy(
            synergySuggestions = suggestions.getOrDefault(emptyList()),
            isSynergiesLoading = false,
            isSynergiesError = suggestions.isFailure,
        )
    }

    /** Brings the roster's totals up to date and hands it over for saving; null when there is no roster. */
    fun saveRoster(onResult: (RosterVO?) -> Unit) {
        roster?.let { if (it.name.isBlank()) it.name = rosterName }
        updateState()
        onResult(roster)
    }
}
