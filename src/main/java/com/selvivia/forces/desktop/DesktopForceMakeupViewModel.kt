package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.CostLimitVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.viewmodels.CatalogueLoader
import com.selvivia.forcescore.viewmodels.ComposeForceMakeupViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Desktop implementation of ForceMakeupViewModel
 */
class DesktopForceMakeupViewModel(
    rosterName: String,
    gameSystemName: String,
    repositoryId: String,
    private val gameSystemId: String? = null
) : ComposeForceMakeupViewModel(rosterName, gameSystemName, repositoryId), KoinComponent {
    
    /**
     * Koin's inject() is lazy, so the helper is resolved on first use inside the loader or the
     * coroutine.
     */
    private val repositoryHelper: RepositoryHelper by inject()
    private val _state = MutableStateFlow(DesktopForceMakeupState())
    val state: StateFlow<DesktopForceMakeupState> = _state.asStateFlow()
    
    // Use only the part of the repository ID before the "|||" separator
    private val actualRepositoryId = repositoryId.split("|||").firstOrNull() ?: repositoryId
    
    /**
     * The catalogue loader is installed before roster loading starts.
     */
    init {
        // Set up catalogue loader for fetching selected catalogues
        setCatalogueLoader(object : CatalogueLoader {
            override suspend fun loadCatalogue(catalogueName: String): CatalogueVO? {
                val repository = repositoryHelper.getRepositories().find { it.id == actualRepositoryId }
                val latestVersion = repository?.latestVersion()
                
                // A missing repository, a missing version, or any exception while loading gives
                // null, so callers see the catalogue as absent.
                return if (repository != null && latestVersion != null) {
                    try {
                        repositoryHelper.getCatalogue(repository, latestVersion, catalogueName)
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
            }
        })
        
        // First load the game system, then initialize the roster with it
        initializeRoster()
    }
    
    private fun initializeRoster() {
        // Each failure path sets isLoading to false with a message and stops, so the loading state
        // never stays on.
        viewModelScope.coroutineScope.launch {
            try {
                val repository = repositoryHelper.getRepositories().find { it.id == actualRepositoryId }
                if (repository == null) {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        errorMessage = "Repository not found"
                    )
                    return@launch
                }
                
                // Get the latest version of the repository
                val latestVersion = repository.latestVersion()
                if (latestVersion == null) {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        errorMessage = "No versions available"
                    )
                    return@launch
                }
                
                // Now we can get the game system
                val gameSystemVO = if (gameSystemId != null) {
                    // Find the specific game system by ID
                    val gameSystemFiles = latestVersion.getAllGameSystemFilenames()
                    
                    // Game system files that throw while loading are skipped. The first one whose
                    // id matches wins, and no match falls through to "Game system not found".
                    gameSystemFiles.mapNotNull { file ->
                        try {
                            repositoryHelper.getGameSystem(repository, latestVersion, file)
                        } catch (e: Exception) {
                            null
                        }
                    }.find { gameSystem ->
                        gameSystem.id == gameSystemId
                    }
                } else {
                    // No game system ID given, use the repository's default game system
                    repositoryHelper.getGameSystem(repository, latestVersion)
                }
                
                if (gameSystemVO == null) {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        errorMessage = "Game system not found"
                    )
                    return@launch
                }
                
                // Load and register catalogues before initializing with game system
                val catalogueNames = if (gameSystemId != null) {
                    repositoryHelper.getCatalogueNames(repository, latestVersion, gameSystemId)
                } else {
                    repositoryHelper.getCatalogueNames(repository, latestVersion)
                }
                
                // The mapping is registered whether or not the load succeeds: a display name maps
                // to its filename on success, and a filename maps to itself on failure. Failed
                // catalogues are left out of the list.
                val catalogues = withContext(Dispatchers.IO) {
                    catalogueNames.mapNotNull { catalogueName ->
                        try {
                            val catalogueVO = repositoryHelper.getCatalogue(repository, latestVersion, catalogueName)
                            // Register mapping from display name to filename
                            registerCatalogueMapping(catalogueVO.name, catalogueName)
                            catalogueVO
                        } catch (e: Exception) {
                            // Register filename->filename mapping if load failed
                            registerCatalogueMapping(catalogueName, catalogueName)
                            null
                        }
                    }
                }
                
                // Initialize roster with game system
                initializeWithGameSystem(gameSystemVO, catalogues)
                
                // Wait briefly before reading the parent's state
                delay(200)
                
                // Now that the roster is initialized, update our state from the parent's state
                val roster = getCurrentRoster()
                val parentState = uiState.value
                
                // Update state with roster data from ViewModel
                _state.value = DesktopForceMakeupState(
                    roster = roster,
                    forces = emptyList(),
                    costLimits = roster?.costLimits?.filterIsInstance<CostLimitVO>() ?: emptyList(),
                    isLoading = false,
                    availableCatalogues = parentState.availableCatalogues,
                    canProceed = false
                )
                
                // Observe parent's uiState for force-related changes only
                viewModelScope.coroutineScope.launch {
                    // Forces are read from getCurrentRoster(), so a roster rebuilt for another
                    // game system is followed. Catalogues and isLoading are left as
                    // initialization set them.
                    uiState.collect { newParentState ->
                        // Update forces and other force-related state, but keep our catalogues (don't clear them)
                        _state.value = _state.value.copy(
                            forces = getCurrentRoster()?.forces?.filterIsInstance<ForceVO>() ?: emptyList(),
                            canProceed = newParentState.canProceed,
                            forceWarnings = newParentState.forceWarnings
                            // Don't update availableCatalogues or isLoading - those are set by the initialization above
                        )
                    }
                }
                
            } catch (e: Exception) {
                // Any exception thrown during loading ends here. If the exception has no message,
                // the text reads "null".
                _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = "Failed to initialize: ${e.message}"
                )
            }
        }
    }
    
    fun addForce(forceEntry: ForceEntryVO, catalogueName: String) {
        viewModelScope.coroutineScope.launch {
            // Find the catalogue by name to get its gameSystemId
            val catalogueVO = findCatalogueByName(catalogueName)
            // An unknown catalogue, a missing game system, or any lookup failure below ends the
            // call silently. No state or error message is set.
            if (catalogueVO == null) {
                return@launch
            }
            
            // Check if we need to switch game systems
            val currentGameSystem = gameSystem
            if (currentGameSystem == null) {
                return@launch
            }
            
            // A catalogue from another game system makes the roster reload with that system and
            // its catalogues before the force is added.
            if (catalogueVO.gameSystemId != currentGameSystem.id) {
                // Get the repository and load the correct game system
                val repository = repositoryHelper.getRepositories().find { it.id == actualRepositoryId }
                if (repository == null) {
                    return@launch
                }
                
                val latestVersion = repository.latestVersion()
                if (latestVersion == null) {
                    return@launch
                }
                
                // Load all game systems to find the correct one by ID
                val gameSystemFileNames = latestVersion.getAllGameSystemFilenames()
                val gameSystems = gameSystemFileNames.mapNotNull { fileName ->
                    try {
                        repositoryHelper.getGameSystem(repository, latestVersion, fileName)
                    } catch (e: Exception) {
                        null
                    }
                }
                
                val correctGameSystem = gameSystems.find { it.id == catalogueVO.gameSystemId }
                if (correctGameSystem == null) {
                    return@launch
                }
                
                // Load catalogues and register mappings BEFORE initializing with new game system
                val allCatalogueNames = repositoryHelper.getCatalogueNames(repository, latestVersion, correctGameSystem.id)
                
                // Same mapping rules as initialization, but this runs on the launching dispatcher
                // rather than Dispatchers.IO.
                val catalogues = allCatalogueNames.mapNotNull { fileName ->
                    try {
                        val cat = repositoryHelper.getCatalogue(repository, latestVersion, fileName)
                        // Register mapping from display name to filename
                        registerCatalogueMapping(cat.name, fileName)
                        cat
                    } catch (e: Exception) {
                        // Register filename->filename mapping if load failed
                        registerCatalogueMapping(fileName, fileName)
                        null
                    }
                }
                
                // Reinitialize with the correct game system and catalogues
                initializeWithGameSystem(correctGameSystem, catalogues)
                
                // Short pause after re-initializing
                delay(200)
            }
            
            // Now call the parent's addForce with the correct game system
            super.addForce(forceEntry.id, catalogueName)
            
            // Wait a moment for force to be added
            delay(100)
            
            // Update the force list
            val updatedParentState = uiState.value
            // Like the collector, this reads the current roster, so it reflects a roster rebuilt
            // by reinitialization.
            val roster = getCurrentRoster()
            _state.value = _state.value.copy(
                forces = roster?.forces?.filterIsInstance<ForceVO>() ?: emptyList(),
                canProceed = updatedParentState.canProceed,
                forceWarnings = updatedParentState.forceWarnings
            )
        }
    }
    
    fun removeForce(force: ForceVO) {
        // The parent removal runs at once. Only the state refresh is delayed.
        super.removeForce(force.id)
        
        // Update the force list
        viewModelScope.coroutineScope.launch {
            // Wait a moment for force to be removed
            delay(100)
            val parentState = uiState.value
            val roster = getCurrentRoster()
            _state.value = _state.value.copy(
                forces = roster?.forces?.filterIsInstance<ForceVO>() ?: emptyList(),
                canProceed = parentState.canProceed,
                forceWarnings = parentState.forceWarnings
            )
        }
    }
    
    fun setCostLimit(costLimit: CostLimitVO, value: String) {
        val currentState = _state.value
        val currentRoster = currentState.roster
        // Does nothing until initialization has set a roster.
        if (currentRoster != null) {
            // Update UI state
            val updatedCostLimits = currentState.costLimits.map { cl ->
                if (cl.typeId == costLimit.typeId) {
                    cl.copy(value = value)
                } else {
                    cl
                }
            }
            
            // Update roster's cost limits directly
            val updatedRosterCostLimits = currentRoster.costLimits?.filterIsInstance<CostLimitVO>()?.map { cl ->
                if (cl.typeId == costLimit.typeId) {
                    cl.copy(value = value)
                } else {
                    cl
                }
            } ?: emptyList()
            
            // Replaces the roster's list with a fresh ArrayList. Entries that are not CostLimitVO
            // are dropped, and a null list becomes empty.
            currentRoster.costLimits = ArrayList(updatedRosterCostLimits)
            
            _state.value = currentState.copy(
                costLimits = updatedCostLimits
            )
        }
    }
    
}
