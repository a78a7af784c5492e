package com.selvivia.forces.desktop

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.cache.CatalogueCache
import com.selvivia.forcescore.helpers.CatalogueNameVariations
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.ProfileBaker
import com.selvivia.forcescore.modifiers.ProfileRehydrator
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.usecases.ProcessCatalogueLinksUseCase
import com.selvivia.forcescore.utils.RosterEditingResourcesInterface
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.validation.ValidationResult
import com.selvivia.forcescore.viewmodels.AvailableUnit
import com.selvivia.forcescore.viewmodels.ComposeRosterEditState
import com.selvivia.forcescore.viewmodels.ComposeRosterEditViewModel
import com.selvivia.forcesmodels.network.MultiUnitSuggestion
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Desktop RosterEdit ViewModel that uses RepositoryHelper for catalogue loading
 */
class DesktopRosterEditViewModel(
    rosterName: String,
    gameSystemName: String,
    repositoryId: String,
    initialForces: List<ForceVO>,
    initialRoster: RosterVO? = null
) : ComposeRosterEditViewModel(rosterName, gameSystemName, repositoryId, initialForces, initialRoster), KoinComponent {

    private val repositoryHelper: RepositoryHelper by inject()

    private val sharedCatalogueCache: CatalogueCache by inject()

    private val settingsRepository: SettingsRepository by inject()

    // Extract the actual repository ID from the combined format (id|||gameSystem) if needed
    private val actualRepositoryId: String = repositoryId.split("|||").firstOrNull() ?: repositoryId

    // Desktop-specific UI state (storing separately to provide desktop-compatible view)
    data class UiState(
        val forces: List<ForceVO> = emptyList(),
        val selectionsPerForce: Map<String, List<SelectionVO>> = emptyMap(),
        // Catalogue-index of available units per force — UI-only, not part of ComposeRosterEditState
        val availableUnitsPerForce: Map<String, List<AvailableUnit>> = emptyMap(),
        val totalCost: Int = 0,
        val costLimit: Int? = null,
        val unitCount: Int = 0,
        val isLoading: Boolean = false,
        val loadingUnitsForForce: String? = null,
        val error: String? = null,
        val isOverCostLimit: Boolean = false,
        // Validation results
        val forceValidationResults: Map<String, ValidationResult> = emptyMap(),
        val rosterValidationResult: ValidationResult? = null,
        // Search query for unit filtering
        val unitSearchQuery: String = "",
        // Synergy suggestions — updated from the shared state subscription
        val synergySuggestions: List<MultiUnitSuggestion> = emptyList(),
        val suggestionsForForce: String? = null,
        val isSynergiesLoading: Boolean = false,
        val isSynergiesError: Boolean = false,
        // Desktop-only: persisted minimized state
        val isSynergiesMinimized: Boolean = synergiesPrefs.getBoolean("minimized", false)
    )

    private val _desktopState = MutableStateFlow(UiState())
    val desktopState: StateFlow<UiState> = _desktopState.asStateFlow()

    init {
        println("[Desktop:init] rosterName='$rosterName', gameSystemName='$gameSystemName', repositoryId='$repositoryId'")
        println("[Desktop:init] initialRoster=${initialRoster != null}, initialForces=${initialForces.size}")
        initialForces.forEach { f ->
            println("[Desktop:init]   force='${f.name}' catalogueName='${f.catalogueName}' catalogueId='${f.catalogueId}' entryId='${f.entryId}' selections=${f.selections?.size ?: 0}")
        }

        // Set the roster directly so updateState can read it.
        if (initialRoster != null) {
            // The roster is assigned before updateState so the first state built from it already
            // reflects the loaded roster.
            roster = initialRoster
            updateState()
        }

        /**
         * Catalogues and the game system are loaded before the second updateState call.
         */
        preloadCatalogues()
        updateState()

        /**
         * Seeds the desktop state synchronously so it already holds the shared values before the
         * background collector sees its first emission.
         */
        _desktopState.value = desktopStateFrom(state.value as ComposeRosterEditState)

        /**
         * Keeps desktopState mirrored for every later shared state emission.
         */
        GlobalScope.launch {
            state.collect { sharedState ->
                _desktopState.value = desktopStateFrom(sharedState)
            }
        }
    }

    /**
     * Each copy starts from the current desktop state, so the desktop-only fields
     * (availableUnitsPerForce, loadingUnitsForForce, isSynergiesMinimized) survive every shared
     * update, while error and the other mirrored fields are always overwritten by the shared
     * values.
     */
    private fun desktopStateFrom(sharedState: ComposeRosterEditState) = _desktopState.value.copy(
        forces = sharedState.forces,
        selectionsPerForce = sharedState.selectionsPerForce,
        totalCost = sharedState.totalCost,
        costLimit = sharedState.costLimit,
        unitCount = sharedState.unitCount,
        isLoading = sharedState.isLoading,
        error = sharedState.error,
        isOverCostLimit = sharedState.isOverCostLimit,
        forceValidationResults = sharedState.forceValidationResults,
        rosterValidationResult = sharedState.rosterValidationResult,
        unitSearchQuery = sharedState.unitSearchQuery,
        synergySuggestions = sharedState.synergySuggestions,
        suggestionsForForce = sharedState.suggestionsForForce,
        isSynergiesLoading = sharedState.isSynergiesLoading,
        isSynergiesError = sharedState.isSynergiesError
    )

    private fun preloadCatalogues() {
        println("[Desktop:preloadCatalogues] actualRepositoryId='$actualRepositoryId', repositoryId='$repositoryId'")

        // Log available repositories
        println("[Desktop:preloadCatalogues] Available repositories: ${repositoryHelper.getRepositories().map { "${it.id}=${it.name}" }}")

        // Find repository
        var repository = repositoryHelper.getRepositories().find { it.id == actualRepositoryId }
        // The repository list is refreshed only on a miss, and then only once.
        if (repository == null) {
            println("[Desktop:preloadCatalogues] Repository not found, refreshing...")
            repositoryHelper.refresh()
            repository = repositoryHelper.getRepositories().find { it.id == actualRepositoryId }
            println("[Desktop:preloadCatalogues] After refresh, repositories: ${repositoryHelper.getRepositories().map { "${it.id}=${it.name}" }}")
        }
        if (repository == null) {
            println("[Desktop:preloadCatalogues] ERROR: Repository still null after refresh — aborting catalogue preload")
            return
        }

        // Only the first listed version is ever used.
        val version = repository.versions.firstOrNull()
        if (version == null) {
            println("[Desktop:preloadCatalogues] ERROR: No versions for repository '${repository.name}' — aborting")
            return
        }
        println("[Desktop:preloadCatalogues] Repository found: '${repository.name}', version='${version.name}'")

        // Duplicate catalogue names across forces are checked only once.
        val forceCatalogueNames = state.value.forces.map { it.catalogueName }.distinct()
        println("[Desktop:preloadCatalogues] Forces catalogue names: $forceCatalogueNames")

        // Try shared cache first
        val allFromCache = forceCatalogueNames.all { sharedCatalogueCache.get(it) != null }
        // When every force catalogue is already shared, the whole shared cache is copied rather
        // than only the forces' entries. With no forces, all() on the empty list is true, so this
        // path is taken even if the shared cache is empty.
        if (allFromCache) {
            println("[Desktop:preloadCatalogues] All catalogues found in shared cache, populating per-VM cache")
            sharedCatalogueCache.values.forEach { cat ->
                catalogueCache[cat.name] = cat
                // Each catalogue is stored under its name and, when present, its id, so lookups by
                // either key hit the same object.
                if (cat.id.isNotEmpty()) catalogueCache[cat.id] = cat
            }
            // A game system already set is kept; a load failure here is swallowed and leaves it
            // null, which later makes loadResourcesForForce return null.
            if (gameSystem == null) {
                try {
                    gameSystem = repositoryHelper.getGameSystem(repository, version)
                } catch (e: Exception) { /* ignore */ }
            }
            println("[Desktop:preloadCatalogues] gameSystem loaded: ${gameSystem != null}")
            return
        }

        // Load everything from disk
        val gameCatalogueNames = repositoryHelper.getCatalogueNames(repository, version)
        println("[Desktop:preloadCatalogues] Loading ${gameCatalogueNames.size} catalogue files: $gameCatalogueNames")

        // A catalogue that fails to load is skipped and the remaining ones are still loaded.
        gameCatalogueNames.forEach { catalogueName ->
            try {
                val catalogue = repositoryHelper.getCatalogue(repository, version, catalogueName)
                catalogueCache[catalogue.name] = catalogue
                if (catalogue.id.isNotEmpty()) catalogueCache[catalogue.id] = catalogue
                // Filling the shared cache too lets a later view model take the all-from-cache
                // path above.
                sharedCatalogueCache.set(catalogue.name, catalogue)
                if (catalogue.id.isNotEmpty()) sharedCatalogueCache.set(catalogue.id, catalogue)
            } catch (e: Exception) {
                // Skip
            }
        }
        // Only the first 20 keys are logged to keep the line short.
        println("[Desktop:preloadCatalogues] catalogueCache keys after load: ${catalogueCache.keys.take(20)}")

        // On failure gameSystem keeps whatever value it already had.
        try {
            val gs = repositoryHelper.getGameSystem(repository, version)
            gameSystem = gs
            println("[Desktop:preloadCatalogues] gameSystem loaded: '${gs.name}' (id='${gs.id}')")
        } catch (e: Exception) {
            println("[Desktop:preloadCatalogues] ERROR loading game system: ${e.message}")
        }
    }

    /**
     * Override to load resources for a force using cached catalogues
     */
    override fun loadResourcesForForce(force: ForceVO): RosterEditingResources? {
        println("[Desktop:loadResources] force='${force.name}', catalogueName='${force.catalogueName}', catalogueId='${force.catalogueId}', entryId='${force.entryId}'")

        // A game system of any other type is treated like a missing one.
        val currentGameSystem = gameSystem as? GameSystemVO ?: run {
            println("[Desktop:loadResources] ERROR: gameSystem is null or wrong type (actual: ${gameSystem?.let { it::class.simpleName }})")
            return null
        }

        val catalogue = findCatalogueForForce(force) ?: run {
            println("[Desktop:loadResources] ERROR: No catalogue found for force '${force.catalogueName}'")
            println("[Desktop:loadResources] catalogueCache keys: ${catalogueCache.keys}")
            return null
        }
        println("[Desktop:loadResources] Catalogue found: '${catalogue.name}' (id='${catalogue.id}')")

        // Create the resolved-resources container
        val resources = RosterEditingResources().apply {
            gameSystem = currentGameSystem
            this.catalogue = catalogue
        }

        // Process catalogue links
        val availableCatalogues = catalogueCache.values
            .filterIsInstance<CatalogueVO>()
            .distinctBy { it.id }
            .toMutableList()

        // The list is deduplicated by id because each catalogue sits in the cache under both its
        // name and its id.
        println("[Desktop:loadResources] Processing catalogue links with ${availableCatalogues.size} available catalogues")

        // With no cached catalogues, link processing is skipped and resources hold only the
        // force's own catalogue.
        if (availableCatalogues.isNotEmpty()) {
            val processCatalogueLinksUseCase = ProcessCatalogueLinksUseCase()
            processCatalogueLinksUseCase.execute(catalogue, availableCatalogues, resources)
        }

        println("[Desktop:loadResources] Resources loaded — sharedSelectionEntries=${resources.sharedSelectionEntries.size}, rootSelectionEntryLinks=${resources.rootSelectionEntryLinks.size}, rootSelectionEntries=${resources.rootSelectionEntries.size}")
        return resources
    }

    /**
     * Find the catalogue for a force using cached catalogues only.
     *
     * Complex multi-catalogue logic (catalogue-link resolution, force-catalogue-link
     * matching) is handled via ProcessCatalogueLinksUseCase in [loadResourcesForForce].
     */
    private fun findCatalogueForForce(force: ForceVO): CatalogueVO? {
        // Try by name
        (catalogueCache[force.catalogueName] as? CatalogueVO)?.let {
            // Lookup order is name, then non-empty id, then name variations; the first hit wins.
            println("[Desktop:findCatalogue] Found by name '${force.catalogueName}'")
            return it
        }
        // Try by ID
        if (force.catalogueId?.isNotEmpty() == true) {
            (catalogueCache[force.catalogueId!!] as? CatalogueVO)?.let {
                println("[Desktop:findCatalogue] Found by ID '${force.catalogueId}'")
                return it
            }
        }
        // Try name variations
        val result = findCatalogueByVariations(force.catalogueName)
        if (result != null) {
            println("[Desktop:findCatalogue] Found by name variation for '${force.catalogueName}' -> '${result.name}'")
        } else {
            println("[Desktop:findCatalogue] NOT FOUND for catalogueName='${force.catalogueName}', catalogueId='${force.catalogueId}'")
        }
        return result
    }

    /**
     * Try to find catalogue using name variations
     */
    private fun findCatalogueByVariations(name: String): CatalogueVO? {
        // Variations are tried in the order returned, and the first cached match is used.
        val variations = CatalogueNameVariations.getCatalogueNameVariations(name)
        for (variation in variations) {
            (catalogueCache[variation] as? CatalogueVO)?.let { return it }
        }
        return null
    }

    /**
     * Override cache clearing to also clear desktop-specific cache
     */
    override fun onCacheClearNeeded(forceId: String) {
        // Dropping the force's entry means the next loadAvailableUnitsForForce call rebuilds the
        // list for that force.
        val currentCache = _desktopState.value.availableUnitsPerForce.toMutableMap()
        currentCache.remove(forceId)
        _desktopState.value = _desktopState.value.copy(availableUnitsPerForce = currentCache)
    }

    /**
     * Exposes getOrLoadResourcesForForce publicly for Desktop
     */
    fun getOrLoadResourcesPublic(force: ForceVO): RosterEditingResources? {
        // Calls the base implementation directly, so any override of getOrLoadResourcesForForce in
        // this class is not used here.
        return super.getOrLoadResourcesForForce(force)
    }

    /**
     * Construct a preview selection for a given force and available unit.
     * Returns null if resources are unavailable or construction fails.
     */
    fun constructPreviewSelection(force: ForceVO, unit: AvailableUnit): SelectionVO? {
        val resources = getOrLoadResourcesForForce(force) ?: return null
        val catalogue = resources.catalogue
        val linkedCatalogues = resources.linked
        return try {
            // A unit with an empty link target is built straight from its selection entry;
            // otherwise it is built through the entry link. A missing catalogue is replaced by an
            // empty CatalogueVO.
            if (unit.entryLink.targetId.isNotEmpty()) {
                @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                SelectionConstructor.construct(unit.entryLink, resources as RosterEditingResourcesInterface, unit.selectionEntry, catalogue ?: CatalogueVO(), linkedCatalogues)
            } else {
                @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                SelectionConstructor.construct(unit.selectionEntry, resources as RosterEditingResourcesInterface, catalogue ?: CatalogueVO(), linkedCatalogues)
            }
        } catch (e: Exception) {
            println("Error constructing preview selection: ${e.message}")
            null
        }
    }

    /**
     * Load available units for a specific force
     */
    fun loadAvailableUnitsForForce(force: ForceVO) {
        println("[Desktop:loadAvailableUnits] Starting for force='${force.name}' (id='${force.id}', catalogueName='${force.catalogueName}')")
        // Marks which force is loading before the work moves to the background.
        _desktopState.value = _desktopState.value.copy(loadingUnitsForForce = force.id)

        GlobalScope.launch {
            try {
                val units = getFilteredAvailableUnits(force)
                println("[Desktop:loadAvailableUnits] Got ${units.size} units for force '${force.name}'")

                // An empty result is only diagnosed here; the empty list is still stored for the
                // force.
                if (units.isEmpty()) {
                    println("[Desktop:loadAvailableUnits] WARNING: 0 units returned. Checking resources...")
                    val resources = getOrLoadResourcesForForce(force)
                    if (resources == null) {
                        println("[Desktop:loadAvailableUnits] resources=null — loadResourcesForForce failed")
                    } else {
                        println("[Desktop:loadAvailableUnits] resources present — gameSystem=${resources.gameSystem?.name}, catalogue=${resources.catalogue?.name}")
                        println("[Desktop:loadAvailableUnits] sharedSelectionEntries=${resources.sharedSelectionEntries.size}, rootEntryLinks=${resources.rootSelectionEntryLinks.size}, rootEntries=${resources.rootSelectionEntries.size}")
                    }
                }

                // A new map is built and assigned so the StateFlow emits a changed value instead
                // of mutating the current one.
                val currentCache = _desktopState.value.availableUnitsPerForce.toMutableMap()
                currentCache.put(force.id, units)
                _desktopState.value = _desktopState.value.copy(availableUnitsPerForce = currentCache)
            } catch (e: Exception) {
                println("[Desktop:loadAvailableUnits] ERROR: ${e.message}")
                e.printStackTrace()
                // This error can be replaced by the next shared state emission, since
                // desktopStateFrom copies the shared error.
                _desktopState.value = _desktopState.value.copy(
                    loadingUnitsForForce = null,
                    error = "Failed to load units: ${e.message}"
                )
            }
        }
    }

    fun toggleSynergiesMinimized() {
        // The preference is written before the state update, so it is always in step with what the
        // UI shows.
        val newValue = !_desktopState.value.isSynergiesMinimized
        synergiesPrefs.putBoolean("minimized", newValue)
        _desktopState.value = _desktopState.value.copy(isSynergiesMinimized = newValue)
    }

    /**
     * Save the current roster to a file
     * @param customPath Optional custom file path. If null, saves to default location.
     */
    fun saveRosterToFile(customPath: String? = null, onComplete: () -> Unit = {}) {
        // Use the shared saveRoster implementation
        saveRoster { rosterToSave ->
            if (rosterToSave != null) {
                // Desktop-specific file saving
                GlobalScope.launch {
                    try {
                        // A custom path is used as given, with no duplicate-name handling.
                        val fileToUse = if (customPath != null) {
                            File(customPath)
                        } else {
                            // Default: save to roster cache directory (~/.forces/rosters)
                            val rosterCacheDir = File(System.getProperty("user.home"), ".forces/rosters")
                            rosterCacheDir.mkdirs()

                            val fileExtension = if (settingsRepository.useExperimentalJsonRosterFormat.value) "json" else "ros"
                            // Slashes are replaced so the roster name cannot create subdirectories
                            // under the roster folder.
                            val baseFileName = rosterName.replace("/", "_").replace("\\", "_")

                            // Handle duplicate file names
                            var fileName = "$baseFileName.$fileExtension"
                            // For example, if "Army.ros" exists, "Army 1.ros" is tried, then "Army
                            // 2.ros", until a free name is found.
                            var counter = 1
                            var file = File(rosterCacheDir, fileName)
                            while (file.exists()) {
                                fileName = "$baseFileName $counter.$fileExtension"
                                file = File(rosterCacheDir, fileName)
                                counter++
                            }
                            file
                        }

                        // parentFile is null for a bare relative file name, so mkdirs is skipped
                        // then.
                        fileToUse.parentFile?.mkdirs()

                        // Only forces whose resources loaded are baked, and only those are
                        // rehydrated after writing.
                        val rehydrateMap = mutableListOf<Pair<ForceVO, RosterEditingResources>>()
                        rosterToSave.forces?.forEach { force ->
                            val resources = getOrLoadResourcesForForce(force)
                            if (resources != null) {
                                rehydrateMap.add(force to resources)
                                // Baking changes the force before encoding; it must stay before
                                // serialization and be undone by the rehydration below.
                                ProfileBaker.bakeForce(force, rosterToSave, resources)
                            }
                        }

                        // The format follows the actual file extension, so a custom path ending in
                        // ".json" is written as JSON whatever the setting, and any other extension
                        // gets the ".ros" encoding.
                        val fileExtension = fileToUse.extension.lowercase()
                        val serialized = if (fileExtension == "json")
                            BSParseK().encodeJson(rosterToSave)
                        else
                            BSParseK().encode(rosterToSave)

                        fileToUse.writeText(serialized)

                        rehydrateMap.forEach { (force, resources) ->
                            ProfileRehydrator.rehydrateForce(force, resources)
                        }

                        // onComplete runs on the main dispatcher and only after a successful
                        // write.
                        withContext(Dispatchers.Main) {
                            onComplete()
                        }
                    } catch (e: Exception) {
                        // A failed save is only logged, and onComplete is not called.
                        println("Failed to save roster: ${e.message}")
                    }
                }
            }
        }
    }
}
