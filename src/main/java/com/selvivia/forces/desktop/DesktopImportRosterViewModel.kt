/*
 * Drives the desktop roster-import screen through one StateFlow of DesktopImportUiState, which
 * each public method replaces with a modified copy. Construction loads the repositories and turns
 * each flattened game system into a RepositoryData. That item's id packs the repository id and the
 * game-system filename, and a lookup map records it. Pasting text clears old results and may
 * auto-select a repository matching the detected format, and selecting a repository fills its
 * catalogue options. importRoster needs a repository, a catalogue and non-blank text, and it
 * stores either an outcome or an error message.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.rosterimport.ImportRosterUseCase
import com.selvivia.forcescore.rosterimport.RosterExportFormat
import com.selvivia.forcescore.rosterimport.RosterExportFormatDetector
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.GameSystemCatalog
import com.selvivia.forcescore.viewmodels.RepositoryData
import com.selvivia.forcescore.viewmodels.RepositoryVersionData
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Plain-Kotlin state holder for the desktop import-roster screen. Loads the
 * available repositories via [RepositoryHelper], exposes paste/auto-detect
 * state from [RosterExportFormatDetector], and runs [ImportRosterUseCase]
 * when the user triggers the import.
 */
class DesktopImportRosterViewModel : KoinComponent {

    /**
     * Koin's inject() is a lazy delegate, so the helper is first resolved when the init block
     * calls loadRepositories.
     */
    private val repositoryHelper: RepositoryHelper by inject()

    /**
     * Only this class writes the state, and every update assigns a copy rather than mutating the
     * value in place.
     */
    private val _state = MutableStateFlow(DesktopImportUiState())
    val state: StateFlow<DesktopImportUiState> = _state.asStateFlow()

    /** RepositoryData.id is the composite "repoId|||gameSystemFilename" built in
     *  [loadRepositories]. This map lets us pick the real Repository.id back. */
    private val compositeIdToRepoId: MutableMap<String, String> = mutableMapOf()

    /**
     * The lookup map is declared above this block, so it is already initialized when
     * loadRepositories writes to it; moving the declaration below init would break that.
     */
    init {
        loadRepositories()
    }

    /** Live detection result for the current pasted text. */
    val detectedFormat: RosterExportFormat
        get() = RosterExportFormatDetector.detect(_state.value.pastedText)

    fun loadRepositories() {
        try {
            repositoryHelper.refresh()
            // For example, repository id "abc" and filename "sys.gst" give the composite id
            // "abc|||sys.gst".
            val data = repositoryHelper.flattenedGameSystems.map { flat ->
                val rawSystemName = flat.gameSystemName ?: flat.displayName
                GameSystemUtils.gameSystemFromAssociatedRepo(rawSystemName)
                val title = GameSystemCatalog.pickerTitle(flat)
                val compositeId = "${flat.repository.id}|||${flat.gameSystemFilename}"
                // Entries are never removed; a later refresh overwrites the same keys with the
                // same repository id.
                compositeIdToRepoId[compositeId] = flat.repository.id
                RepositoryData(
                    id = compositeId,
                    name = rawSystemName,
                    displayName = title,
                    url = flat.repository.url,
                    versions = listOf(
                        RepositoryVersionData(
                            version = flat.version.name,
                            gameSystemFilename = flat.gameSystemFilename
                        )
                    )
                )
            }
            // Only the repository list is replaced; any selection, pasted text and error stay as
            // they were.
            _state.value = _state.value.copy(repositories = data)
        } catch (e: Exception) {
            // On failure the previous repository list is kept.
            _state.value = _state.value.copy(errorMessage = "Failed to load repositories: ${e.message}")
        }
    }

    fun updatePastedText(text: String) {
        // Clearing the outcome stops a result for earlier text from showing next to new text.
        _state.value = _state.value.copy(pastedText = text, errorMessage = null, outcome = null)
        autoSelectGameSystemIfDetected()
    }

    private fun autoSelectGameSystemIfDetected() {
        val current = _state.value
        // Auto-selection never overrides a repository the user has already chosen.
        if (current.selectedRepository != null) return

        // Stops when the detected format maps to no game system.
        val target = ImportRosterUseCase.targetGameSystem(detectedFormat) ?: return
        val match = current.repositories.firstOrNull { repo ->
            GameSystemUtils.gameSystemFromAssociatedRepo(repo.name) == target
        } ?: return
        // The first matching entry wins, in the order loadRepositories produced.
        selectRepository(match)
    }

    fun selectRepository(repository: RepositoryData) {
        // The catalogue choice is reset before loading, so a catalogue from the previous
        // repository cannot be imported against this one.
        _state.value = _state.value.copy(
            selectedRepository = repository,
            catalogueOptions = emptyList(),
            selectedCatalogueFileName = null,
            errorMessage = null,
            outcome = null
        )

        // If resolution fails, the repository stays selected with no catalogue options and no
        // error message.
        val (repo, version, gameSystemFilename) = resolve(repository) ?: return
        try {
            val gameSystem = repositoryHelper.getGameSystem(repo, version, gameSystemFilename)
            val options = repositoryHelper
                .getCatalogueNames(repo, version, gameSystem.id)
                .mapNotNull { fileName ->
                    try {
                        // Each catalogue is loaded only to read its display name. Files that throw
                        // are dropped from the options, not reported.
                        val catalogue = repositoryHelper.getCatalogue(repo, version, fileName)
                        DesktopImportCatalogueOption(catalogue.name, fileName)
                    } catch (e: Exception) {
                        null
                    }
                }
                .sortedBy { it.displayName }
            _state.value = _state.value.copy(catalogueOptions = options)
        } catch (e: Exception) {
            _state.value = _state.value.copy(errorMessage = "Failed to load catalogues: ${e.message}")
        }
    }

    fun selectCatalogue(fileName: String) {
        _state.value = _state.value.copy(
            selectedCatalogueFileName = fileName,
            errorMessage = null,
            outcome = null
        )
    }

    /**
     * Returns without any state change when a repository, a catalogue or text is missing.
     */
    fun importRoster() {
        val current = _state.value
        val repository = current.selectedRepository ?: return
        val primaryFileName = current.selectedCatalogueFileName ?: return
        if (current.pastedText.isBlank()) return

        val (repo, version, gameSystemFilename) = resolve(repository) ?: return

        // isImporting is set from the snapshot taken above. Every later path sets it back to
        // false.
        _state.value = current.copy(isImporting = true, errorMessage = null)
        try {
            val gameSystem = repositoryHelper.getGameSystem(repo, version, gameSystemFilename)
            val primary = repositoryHelper.getCatalogue(repo, version, primaryFileName)
            val allCatalogueFileNames = repositoryHelper.getCatalogueNames(repo, version, gameSystem.id)
            // The primary catalogue is excluded, and any catalogue that fails to load is skipped.
            // The list passed as allCatalogues therefore holds only the other readable catalogues.
            val extras = allCatalogueFileNames
                .filter { it != primaryFileName }
                .mapNotNull { name ->
                    try { repositoryHelper.getCatalogue(repo, version, name) }
                    catch (e: Exception) { null }
                }

            val result = ImportRosterUseCase.runImport(
                pastedText = current.pastedText,
                gameSystem = gameSystem,
                primaryCatalogue = primary,
                allCatalogues = extras
            )

            // Copies the current state rather than the earlier snapshot, so the isImporting update
            // and any change made since are kept.
            _state.value = _state.value.copy(
                isImporting = false,
                outcome = DesktopImportOutcome(
                    roster = result.roster,
                    force = result.force,
                    matchedCount = result.matchedCount,
                    totalCount = result.totalCount,
                    unmatchedNames = result.unmatchedNames,
                    repositoryName = repository.name,
                    repositoryId = repository.id
                )
            )
        } catch (e: Exception) {
            // Falls back to "Import failed" when the exception has no message.
            _state.value = _state.value.copy(
                isImporting = false,
                errorMessage = e.message ?: "Import failed"
            )
        }
    }

    private data class Resolved(
        val repository: Repository,
        val version: RepositoryVersion,
        val gameSystemFilename: String
    )

    /**
     * Rebuilds the repository and game-system filename from a composite id. It uses the
     * repository's latest version, not the version name shown in the picker.
     */
    private fun resolve(repository: RepositoryData): Resolved? {
        val parts = repository.id.split("|||")
        /**
         * A filename that itself contains "|||" splits into more than two parts and yields null.
         */
        if (parts.size != 2) return null
        val filename = parts[1]
        /**
         * Only ids created by this instance's loadRepositories resolve.
         */
        val realRepoId = compositeIdToRepoId[repository.id] ?: return null
        val realRepo = repositoryHelper.repositories.firstOrNull { it.id == realRepoId } ?: return null
        val latest = realRepo.latestVersion() ?: return null
        return Resolved(realRepo, latest, filename)
    }
}
