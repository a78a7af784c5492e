/*
 * Desktop view model for composing a roster: it builds the game-system picker from the repository
 * helper's flattened game systems and restores the last saved choice. Each picker entry gets a
 * composite id, and a map leads that id back to the real repository id. Selection, picker lookups
 * and the selected-repository lookup all go through that map to the helper's repository list.
 * Loading runs at construction, and a saved picker id is replayed through the same persisting
 * selection path the UI uses. Account-save availability is worked out separately in a coroutine.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.repository.RepositoryVersionHistory
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.ComposeRosterViewModel
import com.selvivia.forcescore.viewmodels.GameSystemCatalog
import com.selvivia.forcescore.viewmodels.RepositoryData
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel
import com.selvivia.forcescore.viewmodels.RepositoryVersionData
import com.selvivia.forcesmodels.repository.Repository
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DesktopComposeRosterViewModel : ComposeRosterViewModel(), KoinComponent {
    private val repositoryHelper: RepositoryHelper by inject()
    private val settingsRepository: SettingsRepository by inject()
    private val syncedRosterRepository: SharedSyncedRosterRepository by inject()
    
    // Maps picker ids ("repositoryId|||gameSystemFilename") to repository ids.
    private val compositeIdToRepoId = mutableMapOf<String, String>()
    
    /**
     * Set only when a selection resolves a game system; a failed or skipped lookup leaves the
     * previous value in place.
     */
    var selectedGameSystemId: String? = null
        private set
    
    var selectedGameSystemName: String? = null
        private set
    
    init {
        // Runs in the constructor, so building the view model already refreshes the helper and may
        // restore and persist the last selection.
        loadRepositories()
        
        if (DesktopBuildConfig.isDebug) {
            updateRosterName("Debug Roster")
        }
    }

    /** Re-checks the save-to-account flag, the stored account token and the account storage
     *  capacity, and updates the "Save to Forces account" availability. */
    fun refreshForcesAccountAvailability() {
        viewModelScope.coroutineScope.launch {
            val flagOn = RemoteFeatureFlags.isEnabled("compose.savetoaccount")
            val hasToken = DesktopAccountTokenStore.token != null
            // True only when the flag and the token are both present and the capacity check
            // reports no room.
            val atCapacity = if (flagOn && hasToken) {
                withContext(Dispatchers.IO) {
                    // A thrown check becomes true, which is then negated to false, so an error
                    // counts as not at capacity.
                    !runCatching { syncedRosterRepository.hasStorageCapacity() }.getOrDefault(true)
                }
            } else false
            setForcesAccountAvailability(flagOn, hasToken, atCapacity)
        }
    }
    
    fun loadRepositories() {
        try {
            repositoryHelper.refresh()
            val flattenedGameSystems = repositoryHelper.getFlattenedGameSystems()
            
            val repos = flattenedGameSystems.map { entry ->
                val gameSystemName = entry.gameSystemName ?: entry.displayName
                
                GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemName)
                
                val displayName = GameSystemCatalog.pickerTitle(entry)
                
                // For example, repository id "abc" and filename "core.gst" give the picker id
                // "abc|||core.gst".
                val uniqueId = "${entry.repository.id}|||${entry.gameSystemFilename}"
                compositeIdToRepoId[uniqueId] = entry.repository.id
                
                RepositoryData(
                    id = uniqueId,
                    shortName = gameSystemName,
                    displayName = displayName,
                    url = entry.repository.url,
                    versions = listOf(RepositoryVersionData(entry.version.name, entry.gameSystemFilename)),
                    versionDisplayString = RepositoryVersionHistory.installedLabel(
                        entry.version.name,
                        entry.repository.commitSha,
                    ),
                    lastUpdated = entry.repository.publishedAt
                )
            }
            
            // Initialization comes before the restore because the restore searches uiState's
            // repository list for the saved id.
            initializeRepositories(repos)
            loadLastSelectedRepository()
        } catch (e: Exception) {
            println("DesktopComposeRosterViewModel: Failed to load repositories: ${e.message}")
        }
    }
    
    fun selectRepositoryWithPersistence(repository: RepositoryData) {
        selectRepository(repository)
        
        // A composite id splits into exactly two parts; an id without the separator, or with extra
        // separators, skips game-system resolution.
        val parts = repository.id.split("|||")
        if (parts.size == 2) {
            val gameSystemFilename = parts[1]
            val realRepoId = compositeIdToRepoId[repository.id]
            if (realRepoId != null) {
                val repo = repositoryHelper.repositories.find { it.id == realRepoId }
                if (repo != null) {
                    try {
                        // Resolves against the repository's latest version; a null version leaves
                        // the selected id and name unchanged.
                        val version = repo.latestVersion()
                        if (version != null) {
                            val gameSystem = repositoryHelper.getGameSystem(repo, version, gameSystemFilename)
                            selectedGameSystemId = gameSystem.id
                            selectedGameSystemName = gameSystem.name
                        }
                    } catch (e: Exception) {
                        println("DesktopComposeRosterViewModel: Failed to load game system: ${e.message}")
                    }
                }
            }
        }
        
        // Persisted whether or not the game system was resolved.
        settingsRepository.setLastSelectedGameSystemRepositoryId(repository.id)
    }

    override fun repositoryForPicker(pickerId: String): Repository? {
        // Returns null for any picker id not recorded by loadRepositories.
        val realId = compositeIdToRepoId[pickerId] ?: return null
        return repositoryHelper.repositories.find { it.id == realId }
    }

    override fun createRepositoryManager(): RepositoryManagerViewModel {
        return RepositoryManagerViewModel(
            platformFileOperations = DesktopPlatformFileOperations(repositoryHelper),
            settingsRepository = settingsRepository
        )
    }

    override fun reloadRepositoriesAfterUpdate() {
        loadRepositories()
    }
    
    private fun loadLastSelectedRepository() {
        val lastId = settingsRepository.lastSelectedGameSystemRepositoryId.value
        // An empty stored id means nothing was saved, so no restore is tried.
        if (lastId.isNotEmpty()) {
            val repo = uiState.value.repositories.find { it.id == lastId }
            if (repo != null) {
                // Goes through the persisting path, so the same id is written back to settings.
                selectRepositoryWithPersistence(repo)
            }
        }
    }

    fun getSelectedDesktopRepository(): Repository? {
        val pickerRepo = uiState.value.selectedRepository ?: return null
        // Falls back to the picker id itself when no mapping exists, so a plain repository id
        // still matches.
        val realId = compositeIdToRepoId[pickerRepo.id] ?: pickerRepo.id
        return repositoryHelper.repositories.find { it.id == realId }
    }
}
