package com.selvivia.forcescore.viewmodels

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.CostLimitVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.utils.UUIDGenerator
import com.selvivia.forcescore.validation.RosterValidator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Sets the roster's game system, with cost limits at the game system's defaults where it has none. */
internal fun RosterVO.applyGameSystem(gameSystem: GameSystemVO) {
    gameSystemId = gameSystem.id
    gameSystemName = gameSystem.name
    gameSystemRevision = gameSystem.revision
    battleScribeVersion = gameSystem.battleScribeVersion
    costLimits = gameSystem.costTypes.filterNot { it.hidden }.map { t ->
        val limit = if (t.defaultCostLimit % 1.0 == 0.0) t.defaultCostLimit.toLong().toString() else t.defaultCostLimit.toString()
        costLimits.firstOrNull { it.typeId == t.id } ?: CostLimitVO(t.name, t.id, limit)
    }.toMutableList()
}

/** An empty force of the force entry [entry] made from [catalogue], in the entry's categories. */
internal fun newForce(entry: ForceEntryVO, catalogue: CatalogueVO, gameSystem: GameSystemVO?) = ForceVO().apply {
    id = UUIDGenerator.generateId()
    name = entry.name
    entryId = entry.id
    catalogueId = catalogue.id
    catalogueName = catalogue.name
    catalogueRevision = catalogue.revision
    categories = entry.categoryLinks.map { link ->
        CategoryVO().apply {
            id = UUIDGenerator.generateId()
            entryId = link.targetId
            name = gameSystem?.categoryEntries?.firstOrNull { it.id == link.targetId }?.name ?: link.name
        }
    }.toMutableList()
}

/** Loads a catalogue by file name when the force makeup needs one it does not hold. */
interface CatalogueLoader {
    suspend fun loadCatalogue(catalogueName: String): CatalogueVO?
}

/** A force entry limit the roster breaks, e.g. more detachments than allowed. */
data class ForceWarning(val forceEntryId: String, val message: String)

data class ForceMakeupUiState(
    /** Names of the faction catalogues a force can be made from (libraries left out). */
    val availableCatalogues: List<String> = emptyList(),
    val forces: List<ForceVO> = emptyList(),
    val canProceed: Boolean = false,
    val forceWarnings: List<ForceWarning> = emptyList(),
)

/**
 * The second step of a new roster: the roster for a game system, with its cost limits at the game
 * system's defaults, and the forces (force entry + catalogue) it is made of.
 */
open class ComposeForceMakeupViewModel(
    val rosterName: String,
    val gameSystemName: String,
    val repositoryId: String,
) : ViewModel() {
    private var loader: CatalogueLoader? = null
    private val fileNames = mutableMapOf<String, String>()
    private val catalogues = mutableMapOf<String, CatalogueVO>()
    private var roster: RosterVO? = null
    var gameSystem: GameSystemVO? = null
        private set

    private val _uiState = MutableStateFlow(ForceMakeupUiState())
    val uiState: StateFlow<ForceMakeupUiState> = _uiState.asStateFlow()

    fun setCatalogueLoader(loader: CatalogueLoader) {
        this.loader = loader
    }

    /** Remembers the file a catalogue shown as [displayName] is read from. */
    fun registerCatalogueMapping(displayName: String, fileName: String) {
        fileNames[displayName] = fileName
    }

    /** Starts the roster for [gameSystem], or moves the current one to it (keeping its forces). */
    fun initializeWithGameSystem(gameSystem: GameSystemVO, catalogues: List<CatalogueVO>) {
        this.gameSystem = gameSystem
        catalogues.forEach { this.catalogues[it.name] = it }
        val r = (roster ?: RosterVO().apply {
            id = UUIDGenerator.generateId()
            name = rosterName
        }).apply { applyGameSystem(gameSystem) }
        roster = r
        update(availableCatalogues = catalogues.filterNot { it.library }.map { it.name }.sorted())
    }

    fun getCurrentRoster(): RosterVO? = roster

    /** The catalogue shown as [name], loaded through the [CatalogueLoader] the first time. */
    suspend fun findCatalogueByName(name: String): CatalogueVO? =
        catalogues[name] ?: catalogues.values.firstOrNull { fileNames[it.name] == name }
            ?: loader?.loadCatalogue(fileNames[name] ?: name)?.also { catalogues[name] = it }

    /** Adds a force of the force entry [forceEntryId] made from the (already loaded) catalogue [catalogueName]. */
    fun addForce(forceEntryId: String, catalogueName: String) {
        val r = roster ?: return
        val catalogue = catalogues[catalogueName] ?: catalogues.values.firstOrNull { fileNames[it.name] == catalogueName } ?: return
        val entry = forceEntries(catalogue).firstOrNull { it.id == forceEntryId } ?: return
        r.forces += newForce(entry, catalogue, gameSystem)
        update()
    }

    fun removeForce(forceId: String) {
        if (roster?.forces?.removeIf { it.id == forceId } == true) update()
    }

    private fun forceEntries(catalogue: CatalogueVO?): List<ForceEntryVO> {
        fun flatten(list: List<ForceEntryVO>): List<ForceEntryVO> = list.flatMap { listOf(it) + flatten(it.forceEntries) }
        return flatten(gameSystem?.forceEntries.orEmpty() + catalogue?.forceEntries.orEmpty())
    }

    private fun update(availableCatalogues: List<String> = _uiState.value.availableCatalogues) {
        val r = roster ?: return
        val entries = forceEntries(null) + r.forces.flatMap { f -> forceEntries(catalogues.values.firstOrNull { it.id == f.catalogueId }) }
        val warnings = entries.distinctBy { it.id }.flatMap { entry -> RosterValidator.forceEntryErrors(r, listOf(entry)).map { ForceWarning(entry.id, it) } }
        _uiState.value = ForceMakeupUiState(availableCatalogues, r.forces.toList(), r.forces.isNotEmpty(), warnings)
    }
}
