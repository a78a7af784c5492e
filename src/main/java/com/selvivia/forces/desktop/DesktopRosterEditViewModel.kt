package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.appdatabase.RosterMetaDAO
import com.selvivia.forcescore.cache.CatalogueCache
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.rosters.ElevationLocalCopyPolicy
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRosterQuotaException
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.usecases.ProcessCatalogueLinksUseCase
import com.selvivia.forcescore.usecases.ResolveCatalogueForForceUseCase
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.validation.ValidationResult
import com.selvivia.forcescore.viewmodels.AvailableUnit
import com.selvivia.forcescore.viewmodels.ComposeRosterEditState
import com.selvivia.forcescore.viewmodels.ComposeRosterEditViewModel
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterParser
import com.selvivia.forcesmodels.network.MultiUnitSuggestion
import com.selvivia.forcesmodels.repository.Repository
import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Preferences node holding the synergy settings.
 */
private val synergiesPrefs = Preferences.userRoot().node("forces/synergies")

/**
 * Desktop (JVM Desktop) implementation of ComposeRosterEditViewModel.
 *
 * Wraps the shared ComposeRosterEditViewModel which provides all core business logic.
 * Manages its own StateFlow separate from the shared VM.
 */
class DesktopRosterEditViewModel(
    rosterName: String,
    gameSystemName: String,
    repositoryId: String,
    initialForces: List<ForceVO>,
    initialRoster: RosterVO? = null,
    internal val saveToForcesAccount: Boolean = false
) : ComposeRosterEditViewModel(rosterName, gameSystemName, repositoryId, initialForces, initialRoster), KoinComponent {

    private val repositoryHelper: RepositoryHelper by inject()
    internal val rosterMetaDAO: RosterMetaDAO by inject()
    private val sharedCatalogueCache: CatalogueCache by inject()
    internal val settingsRepository: SettingsRepository by inject()
    internal val syncedRosterRepository: SharedSyncedRosterRepository by inject()

    // Track the actual repository UUID (handles combined id format)
    private val actualRepositoryId: String = repositoryId.split("|||").firstOrNull() ?: repositoryId

    /**
     * Null means no error to show. clearAccountSaveError() resets it after the UI has shown the
     * message.
     */
    private val _accountSaveError = MutableStateFlow<String?>(null)
    val accountSaveError: StateFlow<String?> = _accountSaveError.asStateFlow()

    /** Desktop-only state. */
    internal val _desktopState = MutableStateFlow(UiState())
    val desktopState: StateFlow<UiState> = _desktopState.asStateFlow()

    init {
        println("[Desktop:init] rosterName='$rosterName', gameSystemName='$gameSystemName', repositoryId='$repositoryId'")
        println("[Desktop:init] initialRoster=${initialRoster != null}, initialForces=${initialForces.size}")
        initialForces.forEach { f ->
            println("[Desktop:init]   force='${f.name}' catalogueName='${f.catalogueName}' catalogueId='${f.catalogueId}' entryId='${f.entryId}' selections=${f.selections?.size ?: 0}")
        }
        // Trigger initial build
        if (initialRoster != null) {
            // Installs the initial roster and rebuilds before preloading, because
            // preloadCatalogues() reads state.value.forces to decide which catalogues it needs.
            roster = initialRoster
            updateState()
        }

        // Preload catalogues and game system
        preloadCatalogues()

        // Re-build with game system now available
        updateState()

        // Initialize desktop state from the shared state
        _desktopState.value = desktopStateFrom(state.value)

        // Mirror shared state updates into the desktop state
        GlobalScope.launch {
            // Runs for every later shared emission. desktopStateFrom() copies the current
            // _desktopState, so the unit cache, the loading force and the minimized flag survive
            // each mirror.
            state.collect { sharedState ->
                _desktopState.update { desktopStateFrom(sharedState) }
            }
        }
    }

    /**
     * Matches the id before any "|||" separator. For example, "abc|||xyz" looks up "abc", and an
     * id without the separator is used whole.
     */
    fun installedRepository(): Repository? =
        repositoryHelper.repositories.find { it.id == actualRepositoryId }

    fun clearAccountSaveError() { _accountSaveError.value = null }

    /**
     * Desktop state: the shared ComposeRosterEditState plus the per-force available unit cache,
     * the force whose units are loading and the persisted synergies-panel minimized flag.
     */
    data class UiState(
        val forces: List<ForceVO> = emptyList(),
        val selectionsPerForce: Map<String, List<SelectionVO>> = emptyMap(),
        val availableUnitsPerForce: Map<String, List<AvailableUnit>> = emptyMap(),
        val totalCost: Int = 0,
        val costLimit: Int? = null,
        // Mirrored from the shared ComposeRosterEditState by desktopStateFrom().
        val costLimitsByTypeId: Map<String, Int> = emptyMap(),
        val totalSecondaryCost: Int = 0,
        val unitCount: Int = 0,
        // Null when nothing to show.
        val repricingNote: String? = null,
        val isLoading: Boolean = false,
        val loadingUnitsForForce: String? = null,
        val error: String? = null,
        val isOverCostLimit: Boolean = false,
        val forceValidationResults: Map<String, ValidationResult> = emptyMap(),
        val rosterValidationResult: ValidationResult? = null,
        val unitSearchQuery: String = "",
        // Unit synergies state.
        val synergySuggestions: List<MultiUnitSuggestion> = emptyList(),
        val suggestionsForForce: String? = null,
        val isSynergiesLoading: Boolean = false,
        val isSynergiesError: Boolean = false,
        val isSynergiesMinimized: Boolean = synergiesPrefs.getBoolean("minimized", false)
    )

    /** Mirror the shared VM's state, preserving the desktop-only unit cache, loading force and minimized flag. */
    internal fun desktopStateFrom(sharedState: ComposeRosterEditState) = _desktopState.value.copy(
        forces = sharedState.forces,
        selectionsPerForce = sharedState.selectionsPerForce,
        totalCost = sharedState.totalCost,
        costLimit = sharedState.costLimit,
        costLimitsByTypeId = sharedState.costLimitsByTypeId,
        totalSecondaryCost = sharedState.totalSecondaryCost,
        unitCount = sharedState.unitCount,
        repricingNote = sharedState.repricingNote,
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

    /**
     * Preload all catalogues and the game system of the repository.
     * Called once at initialization.
     */
    private fun preloadCatalogues() {
        println("[Desktop:preloadCatalogues] actualRepositoryId='$actualRepositoryId', repositoryId='$repositoryId'")
        println("[Desktop:preloadCatalogues] Available repositories: ${repositoryHelper.repositories.map { "${it.id}=${it.name}" }}")

        // Try to get repository - if null, refresh repositories first
        var repo = repositoryHelper.repositories.find { it.id == actualRepositoryId }
        // Refreshes only once. A second miss aborts the whole preload, leaving gameSystem null,
        // and loadResourcesForForce() then returns null for every force.
        if (repo == null) {
            println("[Desktop:preloadCatalogues] Repository not found, refreshing...")
            repositoryHelper.refresh()
            repo = repositoryHelper.repositories.find { it.id == actualRepositoryId }
            println("[Desktop:preloadCatalogues] After refresh, repositories: ${repositoryHelper.repositories.map { "${it.id}=${it.name}" }}")
        }

        if (repo == null) {
            println("[Desktop:preloadCatalogues] ERROR: Repository still null after refresh — aborting catalogue preload")
            return
        }

        // Only the newest installed version is used for catalogues and the game system.
        val version = repo.latestVersion()
        if (version == null) {
            println("[Desktop:preloadCatalogues] ERROR: No versions for repository '${repo.name}' — aborting")
            return
        }

        println("[Desktop:preloadCatalogues] Repository found: '${repo.name}', version='${version.name}'")

        // Check if all catalogues we need are already in the shared cache
        val forceCatalogues = state.value.forces.map { it.catalogueName }.distinct()
        println("[Desktop:preloadCatalogues] Forces catalogue names: $forceCatalogues")
        // all() on an empty list is true, so with no forces this branch only copies the shared
        // cache and never loads catalogue files.
        val allCataloguesCached = forceCatalogues.all { sharedCatalogueCache.get(it) != null }

        if (allCataloguesCached) {
            println("[Desktop:preloadCatalogues] All catalogues found in shared cache, populating per-VM cache")
            // Populate per-VM cache from shared cache
            sharedCatalogueCache.entries.forEach { (key, cat) ->
                catalogueCache[key] = cat
            }
            // Only load the game system if we don't already have one.
            if (gameSystem == null) {
                // Parse errors are swallowed, so gameSystem can stay null after this branch.
                try {
                    gameSystem = repositoryHelper.getGameSystem(repo, version)
                } catch (_: Exception) {
                    // Fall through; gameSystem stays null on parse error.
                }
            }
            println("[Desktop:preloadCatalogues] gameSystem loaded: ${gameSystem != null}")
            return
        }

        // Otherwise load and parse all catalogues from the repository
        val catalogueNames = repositoryHelper.getCatalogueNames(repo, version)
        println("[Desktop:preloadCatalogues] Loading ${catalogueNames.size} catalogue files: $catalogueNames")

        // A catalogue that fails to load is skipped and the rest still load. A force that needs it
        // later gets null from loadResourcesForForce().
        catalogueNames.forEach { catalogueName ->
            try {
                val catalogue = repositoryHelper.getCatalogue(repo, version, catalogueName)
                // Key the per-VM cache by name and id...
                catalogueCache[catalogue.name] = catalogue
                // An empty id is never used as a key, so catalogues without ids can't overwrite
                // each other under "".
                if (catalogue.id.isNotEmpty()) catalogueCache[catalogue.id] = catalogue
                // ...and populate the shared CatalogueCache the same way.
                sharedCatalogueCache.set(catalogue.name, catalogue)
                if (catalogue.id.isNotEmpty()) sharedCatalogueCache.set(catalogue.id, catalogue)
                // Index the getCatalogueNames() identifier too, so forces referring to it resolve here.
                if (catalogueName.isNotBlank() && catalogueName != catalogue.name) {
                    catalogueCache[catalogueName] = catalogue
                    sharedCatalogueCache.set(catalogueName, catalogue)
                }
            } catch (e: Exception) {
                // Warning suppressed
            }
        }

        // take(20) caps the log line. The cache may hold each catalogue under up to three keys.
        println("[Desktop:preloadCatalogues] catalogueCache keys after load: ${catalogueCache.keys.toList().take(20)}")

        // Load game system for repricing
        try {
            val gs = repositoryHelper.getGameSystem(repo, version)
            // Assigned only on success. A failure leaves the previous value, possibly null.
            gameSystem = gs
            println("[Desktop:preloadCatalogues] gameSystem loaded: '${gs.name}' (id='${gs.id}')")
        } catch (e: Exception) {
            println("[Desktop:preloadCatalogues] ERROR loading game system: ${e.message}")
        }
    }

    /**
     * Load RosterEditingResources for editing a specific force.
     */
    override fun loadResourcesForForce(force: ForceVO): RosterEditingResources? {
        println("[Desktop:loadResources] force='${force.name}', catalogueName='${force.catalogueName}', catalogueId='${force.catalogueId}', entryId='${force.entryId}'")

        val gs = gameSystem
        if (gs == null) {
            println("[Desktop:loadResources] ERROR: gameSystem is null or wrong type (actual: ${gameSystem?.let { it::class.simpleName }})")
            return null
        }

        // Find catalogue for this force.
        val catalogue = findCatalogueForForce(force)

        if (catalogue == null) {
            println("[Desktop:loadResources] ERROR: No catalogue found for force '${force.catalogueName}'")
            println("[Desktop:loadResources] catalogueCache keys: ${catalogueCache.keys}")
            return null
        }

        println("[Desktop:loadResources] Catalogue found: '${catalogue.name}' (id='${catalogue.id}')")

        val resources = RosterEditingResources()
        resources.gameSystem = gs
        resources.catalogue = catalogue

        // Get all other catalogues (for linked shared/external selections).
        // Key by catalogue ID — the cache may hold the same catalogue under several keys.
        val availableCatalogues = catalogueCache.values
            .filterIsInstance<CatalogueVO>()
            .distinctBy { it.id }
            .toMutableList()

        println("[Desktop:loadResources] Processing catalogue links with ${availableCatalogues.size} available catalogues")

        // The list has one entry per id after distinctBy, so several catalogues with empty ids
        // count as one. With an empty list, resources carry only the force's own catalogue and no
        // linked entries.
        if (availableCatalogues.isNotEmpty()) {
            // Use the use case to process linked entries
            ProcessCatalogueLinksUseCase().execute(
                catalogue,
                availableCatalogues,
                resources
            )
        }

        println("[Desktop:loadResources] Resources loaded — sharedSelectionEntries=${resources.sharedSelectionEntries.size}, rootSelectionEntryLinks=${resources.rootSelectionEntryLinks.size}, rootSelectionEntries=${resources.rootSelectionEntries.size}")
        return resources
    }

    private fun findCatalogueForForce(force: ForceVO): CatalogueVO? {
        // Delegate to the shared resolver, looking catalogues up in the per-VM cache.
        val resolved = ResolveCatalogueForForceUseCase().execute(
            force,
            { key -> catalogueCache[key] },
            { catalogueCache.values.filterIsInstance<CatalogueVO>() }
        )
        if (resolved != null) {
            println("[Desktop:findCatalogue] Resolved '${force.catalogueName}' (catalogueId='${force.catalogueId}') -> '${resolved.name}' (id='${resolved.id}')")
        } else {
            println("[Desktop:findCatalogue] NOT FOUND for catalogueName='${force.catalogueName}', catalogueId='${force.catalogueId}'")
        }
        return resolved
    }

    /**
     * Clear cached units for a given force, so they are recalculated on next load.
     */
    override fun onCacheClearNeeded(forceId: String) {
        // Removes from a copy rather than the map held in state. If forceId isn't cached, the copy
        // equals the old map and the StateFlow doesn't emit.
        _desktopState.update {
            val cache = _desktopState.value.availableUnitsPerForce.toMutableMap()
            cache.remove(forceId)
            _desktopState.value.copy(availableUnitsPerForce = cache)
        }
    }

    /**
     * Get or load RosterEditingResources for a force. Delegates to the shared VM's cached version.
     */
    fun getOrLoadResourcesPublic(force: ForceVO): RosterEditingResources? {
        // Calls the parent's caching getter, so resources are loaded once per force and reused.
        return super.getOrLoadResourcesForForce(force)
    }

    /**
     * Construct a preview SelectionVO for a given unit.
     * Returns null if resources can't be loaded.
     */
    fun constructPreviewSelection(
        force: ForceVO,
        unit: AvailableUnit
    ): SelectionVO? {
        val resources = getOrLoadResourcesForForce(force) ?: return null
        val catalogue = resources.catalogue
        val linked = resources.linked
        return try {
            // A non-empty targetId means the unit comes through an entry link and is built from
            // the link plus its target entry. Otherwise the bare selection entry is used. A
            // missing catalogue is replaced by an empty CatalogueVO.
            if (unit.entryLink.targetId.isNotEmpty()) {
                SelectionConstructor.construct(
                    unit.entryLink,
                    resources,
                    unit.selectionEntry,
                    catalogue ?: CatalogueVO(),
                    linked
                )
            } else {
                SelectionConstructor.construct(
                    unit.selectionEntry,
                    resources,
                    catalogue ?: CatalogueVO(),
                    linked
                )
            }
        } catch (e: Exception) {
            println("Error constructing preview selection: ${e.message}")
            null
        }
    }

    /**
     * Load available units for a specific force.
     */
    fun loadAvailableUnitsForForce(force: ForceVO) {
        println("[Desktop:loadAvailableUnits] Starting for force='${force.name}' (id='${force.id}', catalogueName='${force.catalogueName}')")

        // Marks the force as loading before the coroutine starts, so the UI shows loading
        // immediately.
        _desktopState.update { it.copy(
            loadingUnitsForForce = force.id
        ) }

        GlobalScope.launch {
            try {
                // A keystroke during the load finds no cache entry to clear, so filter again until the query holds still.
                var query: String
                var units: List<AvailableUnit>
                do {
                    query = state.value.unitSearchQuery
                    units = getFilteredAvailableUnits(force)
                } while (query != state.value.unitSearchQuery)
                println("[Desktop:loadAvailableUnits] Got ${units.size} units for force '${force.name}'")

                // Diagnostics only. An empty list is still cached below, so this force stops
                // showing as loading and won't reload until its cache entry is cleared.
                if (units.isEmpty()) {
                    println("[Desktop:loadAvailableUnits] WARNING: 0 units returned. Checking resources...")
                    val res = getOrLoadResourcesForForce(force)
                    if (res == null) {
                        println("[Desktop:loadAvailableUnits] resources=null — loadResourcesForForce failed")
                    } else {
                        println("[Desktop:loadAvailableUnits] resources present — gameSystem=${res.gameSystem?.name}, catalogue=${res.catalogue?.name}")
                        println("[Desktop:loadAvailableUnits] sharedSelectionEntries=${res.sharedSelectionEntries.size}, rootEntryLinks=${res.rootSelectionEntryLinks.size}, rootEntries=${res.rootSelectionEntries.size}")
                    }
                }

                // Update state with loaded units
                // Built inside update, which retries when another write came first.
                _desktopState.update {
                    val updatedCache = _desktopState.value.availableUnitsPerForce.toMutableMap()
                    updatedCache[force.id] = units

                    _desktopState.value.copy(
                        loadingUnitsForForce = null,
                        availableUnitsPerForce = updatedCache
                    )
                }
            } catch (e: Exception) {
                println("[Desktop:loadAvailableUnits] ERROR: ${e.message}")
                e.printStackTrace()
                // On failure no cache entry is written for the force, so the next call retries the
                // load.
                _desktopState.update { it.copy(
                    loadingUnitsForForce = null,
                    error = "Failed to load units: ${e.message}"
                ) }
            }
        }
    }

    fun toggleSynergiesMinimized() {
        // Persists before updating state. UiState reads the same "minimized" key as its default,
        // so a new view model starts with the saved value.
        val newValue = !_desktopState.value.isSynergiesMinimized
        synergiesPrefs.putBoolean("minimized", newValue)
        _desktopState.update { it.copy(isSynergiesMinimized = newValue) }
    }

    /**
     * Save the current roster (from parent class) to file.
     */
    fun saveRosterToFile(
        customPath: String? = null,
        onComplete: (String) -> Unit = {}
    ) {
        // If saveRoster yields null, nothing is written and onComplete is never called.
        saveRoster { rosterToSave ->
            if (rosterToSave != null) {
                GlobalScope.launch {
                    try {
                        val jsonContent = RosterParser.encodeRoster(rosterToSave, true)

                        // A custom path receives the encoded roster text directly. Otherwise the
                        // repository helper writes the stored roster as JSON, and the encoded text
                        // is unused.
                        val savedFile = if (customPath != null) {
                            val file = File(customPath)
                            file.writeText(jsonContent)
                            file
                        } else {
                            repositoryHelper.saveRoster(
                                savedRoster = rosterMetaDAO.getSavedRoster(repositoryId, rosterName),
                                gameSystem = null,
                                asJson = true
                            )
                        }

                        val savedPath = savedFile.absolutePath

                        // Elevate brand-new local-only rosters to synced storage when saving to a Forces account.
                        if (saveToForcesAccount &&
                            settingsRepository.getForcesAccountSession() != null &&
                            rosterMetaDAO.isLocallyOnly(repositoryId, rosterName)
                        ) {
                            // Elevation happens only for account saves with a live session and a
                            // roster not yet synced. A null result falls through to the ordinary
                            // local save path below.
                            val elevatedPath = elevateNewRoster(savedFile, rosterToSave)
                            if (elevatedPath != null) {
                                onComplete(elevatedPath)
                                return@launch
                            }
                        }

                        // Update cloud sync tracking with the saved file path.
                        rosterMetaDAO.setCloudSynced(repositoryId, rosterName, filePath = savedPath)
                        // Reached for non-account saves and for failed or file-less elevations. An
                        // account error may already be set in the latter cases.
                        onComplete(savedPath)
                    } catch (e: Exception) {
                        desktopLogException("DesktopRosterEditViewModel.saveRoster", e)
                        // An empty path tells the caller the save failed.
                        onComplete("")
                    }
                }
            }
        }
    }

    /**
     * Elevates a newly saved roster to synced storage. Returns the local file path of the synced
     * roster on success, or null if the quota is hit or the upload fails; sets _accountSaveError
     * in those cases.
     */
    internal suspend fun elevateNewRoster(savedFile: File, rosterToSave: RosterVO): String? {
        // Game system enum name derived from the associated repository.
        val gameSystemId = (GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemName)
            ?: GameSystem.generic).name
        try {
            // Checks capacity before reading or uploading anything. The quota exception below
            // covers the case where capacity runs out between this check and the upload, using the
            // same message.
            if (!syncedRosterRepository.hasStorageCapacity()) {
                _accountSaveError.value = "Roster storage is full. Delete a synced roster or upgrade your plan."
                return null
            }
            // JSON files are uploaded as is. Any other file is parsed and re-encoded with the same
            // encodeRoster(..., true) call the save path uses.
            val bsdContent = savedFile.readText().let { text ->
                if (savedFile.extension.lowercase() == "json") text
                else RosterParser.encodeRoster(RosterParser.parseRoster(text), true)
            }
            val synced = syncedRosterRepository.elevateLocalRoster(
                savedFile,
                rosterToSave.name,
                gameSystemId,
                bsdContent,
                ElevationLocalCopyPolicy { true }
            )
            desktopLogEvent("synced_roster_uploaded", mapOf("game_system" to gameSystemId))
            // Returns null when the synced roster has no local file. In that case no error is set
            // and the caller records the plain local path instead.
            return synced.localFile?.absolutePath
        } catch (e: SyncedRosterQuotaException) {
            _accountSaveError.value = "Roster storage is full. Delete a synced roster or upgrade your plan."
            return null
        } catch (e: Exception) {
            // Any other failure is logged, reported through accountSaveError and returned as null.
            // The caller still records the local file as synced.
            ForcesLog.d("[SyncedRosters] Upload of new roster failed: ${e.message}")
            _accountSaveError.value = "Couldn't upload this roster. Please try again."
            return null
        }
    }
}
