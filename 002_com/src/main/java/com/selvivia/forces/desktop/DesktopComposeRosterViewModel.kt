package com.selvivia.forces.desktop

import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.ComposeRosterViewModel
import com.selvivia.forcescore.viewmodels.RepositoryData
import com.selvivia.forcescore.viewmodels.RepositoryVersionData
import com.selvivia.forcesmodels.repository.Repository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Desktop-specific subclass of ComposeRosterViewModel that loads repositories
 * through [RepositoryHelper] and persists the selected one.
 */
class DesktopComposeRosterViewModel : ComposeRosterViewModel(), KoinComponent {

    private val repositoryHelper: RepositoryHelper by inject()
    private val settingsRepository: SettingsRepository by inject()

    // Maps RepositoryData.id (composite: repoId|||filename) back to repositoryHelper repo id
    private val compositeIdToRepoId = mutableMapOf<String, String>()

    /** Desktop-specific game system ID, set when a repository is selected. */
    var selectedGameSystemId: String? = null
        private set

    /** Desktop-specific game system name, set when a repository is selected. */
    var selectedGameSystemName: String? = null
        private set

    init {
        // Runs at construction, so the repository list and any remembered selection are in place
        // before the UI first reads uiState.
        loadRepositories()

        if (DesktopBuildConfig.isDebug) {
            updateRosterName("Debug Roster")
        }
    }

    fun loadRepositories() {
        try {
            repositoryHelper.refresh()

            val flat = repositoryHelper.getFlattenedGameSystems()
            val repos = flat.map { fg ->
                val gsName = fg.gameSystemName ?: fg.displayName
                val gsVO = GameSystemUtils.gameSystemFromAssociatedRepo(gsName)
                val displayName = gsVO?.displayName ?: fg.displayName
                // One entry per game system file, not per repository: repository "r1" with file
                // "core.gst" gives "r1|||core.gst".
                val compositeId = "${fg.repository.id}|||${fg.gameSystemFilename}"
                // Filled before initializeRepositories so that selecting an entry afterwards can
                // resolve it to its repository.
                compositeIdToRepoId[compositeId] = fg.repository.id
                RepositoryData(
                    id = compositeId,
                    name = gsName,
                    displayName = displayName,
                    url = fg.repository.url,
                    versions = listOf(
                        RepositoryVersionData(
                            version = fg.version.name,
                            filename = fg.gameSystemFilename,
                        )
                    ),
                )
            }

            initializeRepositories(repos)

            // Restore last selected repository
            loadLastSelectedRepository()
        } catch (e: Exception) {
            // On failure only a message is printed, and the repository list keeps whatever it held
            // before.
            println("DesktopComposeRosterViewModel: Failed to load repositories: ${e.message}")
        }
    }

    /**
     * Select a repository and persist it to settings.
     * Also updates [selectedGameSystemId] and [selectedGameSystemName].
     */
    fun selectRepositoryWithPersistence(repository: RepositoryData) {
        selectRepository(repository)

        // Resolve and cache game system info for the selected repository
        val parts = repository.id.split("|||")
        // Any id that does not split into exactly two parts skips game system lookup, but it is
        // still persisted below.
        if (parts.size == 2) {
            val gsFilename = parts[1]
            val realRepoId = compositeIdToRepoId[repository.id]
            if (realRepoId != null) {
                val bsRepo = repositoryHelper.getRepositories().find { it.id == realRepoId }
                if (bsRepo != null) {
                    try {
                        // The latest version is the greatest name by string order, so "v9" ranks
                        // above "v10".
                        val latestVersion = bsRepo.versions.maxByOrNull { it.name }
                        if (latestVersion != null) {
                            val gameSystem = repositoryHelper.getGameSystem(
                                bsRepo, latestVersion, gsFilename
                            )
                            // If any lookup step fails, the previously selected id and name stay
                            // as they were.
                            selectedGameSystemId = gameSystem.id
                            selectedGameSystemName = gameSystem.name
                        }
                    } catch (e: Exception) {
                        println("DesktopComposeRosterViewModel: Failed to load game system: ${e.message}")
                    }
                }
            }
        }

        // Persisted even when the game system could not be resolved.
        settingsRepository.setLastSelectedGameSystemRepositoryId(repository.id)
    }

    private fun loadLastSelectedRepository() {
        // An empty stored id means nothing was saved yet.
        val lastId = settingsRepository.getLastSelectedGameSystemRepositoryId().value
            .takeIf { it.isNotEmpty() } ?: return
        // A saved id that is no longer offered after refresh is ignored, and nothing is selected.
        val matching = uiState.value.repositories.find { it.id == lastId } ?: return
        selectRepositoryWithPersistence(matching)
    }

    /**
     * Returns the Repository for the currently selected repository.
     */
    fun getSelectedDesktopRepository(): Repository? {
        val selected = uiState.value.selectedRepository ?: return null
        // Ids that were never mapped are used as plain repository ids.
        val realRepoId = compositeIdToRepoId[selected.id] ?: selected.id
        return repositoryHelper.getRepositories().find { it.id == realRepoId }
    }
}
