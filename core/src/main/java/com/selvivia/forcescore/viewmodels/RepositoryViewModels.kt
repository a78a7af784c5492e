/*
 * Installs game systems from a repository server, checks installed ones for updates, and saves
 * catalogue files or unit lists into a local folder. Every server call goes through onServer,
 * which opens a new HTTP client on the IO dispatcher and closes it when the block ends. Each view
 * model launches its work in its own scope and publishes progress, results and a readable error
 * message through state flows the UI observes. AddGameSystemViewModel keeps the refs of the last
 * version history it loaded, so downloadVersion should follow loadVersionHistory for the same game
 * system.
 */
package com.selvivia.forcescore.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.repository.DownloadStatus
import com.selvivia.forcescore.repository.PlatformFileOperations
import com.selvivia.forcescore.repository.RemoteVersion
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.repository.RepositoryServer
import com.selvivia.forcescore.repository.RepositoryVersionHistory
import com.selvivia.forcescore.repository.RepositoryVersionOption
import com.selvivia.forcescore.repository.UpdateCheckResult
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.repository.toVersion
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.usecases.ProcessCatalogueLinksUseCase
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryGameSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Another source of a game system's data; [repositoryId] is its id on the repository server. */
@Serializable
data class RepositoryFork(
    val repositoryId: String,
    val displayName: String,
    val tag: String? = null,
    val summary: String = "",
    val githubUrl: String = "",
) {
    /**
     * An alias that reads displayName; having no backing field, kotlinx.serialization leaves it
     * out of the encoded form.
     */
    val name: String get() = displayName
}

/** A game system the repository server offers ([id] is its repository id there), with its forks. */
@Serializable
data class GameSystemRepository(
    val id: String,
    val gameSystem: GameSystem = GameSystem.generic,
    val displayName: String,
    val description: String = "",
    val githubUrl: String = "",
    val repositoryShortName: String = "",
    val repositoryName: String = displayName,
    /** "lemmings" marks repositories whose curated files can be reinstalled and versions browsed. */
    val repositoryTypeId: String = "",
    val forks: List<RepositoryFork> = emptyList(),
) {
    /**
     * Both aliases read displayName and, having no backing field, are not serialized.
     */
    val name: String get() = displayName
    val gameSystemName: String get() = displayName
}

/**
 * LATEST_RELEASE falls back to the newest commit when the repository has no release (see
 * downloadGameSystem); LATEST_COMMIT has no fallback.
 */
enum class DownloadOption { LATEST_RELEASE, LATEST_COMMIT }

/** The sources to pick from: the game system's own repository first, then its forks. */
fun getRepositoryOptions(gameSystem: GameSystemRepository): List<RepositoryFork> =
    listOf(RepositoryFork(gameSystem.id, gameSystem.repositoryName, null, gameSystem.description, gameSystem.githubUrl)) + gameSystem.forks

object GameSystemCatalog {
    /** The installed copy of [system], from its own repository or one of its forks. */
    fun installedEntryFor(system: GameSystemRepository, installed: List<RepositoryGameSystem>): RepositoryGameSystem? =
        installed.firstOrNull { e -> e.repository.id == system.id || system.forks.any { it.repositoryId == e.repository.id } }

    /**
     * Falls back to the file name cut at its last dot, so a blank display name with file
     * "alpha.gst" gives "alpha"; a name without a dot is kept whole.
     */
    fun pickerTitle(entry: RepositoryGameSystem): String = entry.displayName.ifBlank { entry.gameSystemFilename.substringBeforeLast('.') }
}

/**
 * A fresh client per call; use closes it whether the block returns or throws, and any exception
 * reaches the caller unchanged.
 */
private suspend fun <T> onServer(baseUrl: String, block: suspend RepositoryServer.() -> T): T =
    withContext(Dispatchers.IO) { createHttpClient().use { RepositoryServer(baseUrl, it).block() } }

/**
 * Installs game systems from the repository server's manifest: the latest release or commit, a
 * chosen fork, or an older version from the history. [serverUrl] defaults to the app's backend.
 */
class AddGameSystemViewModel(
    private val fileOperations: PlatformFileOperations,
    private val settingsRepository: SettingsRepository,
    private val serverUrl: () -> String = { settingsRepository.serverBaseUrl },
) : ViewModel() {
    // Compose state, so composables that read it recompose; it is set only by the manifest load in
    // init and stays empty if that load fails.
    var availableGameSystems: List<GameSystemRepository> by mutableStateOf(emptyList())
        private set
    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()
    private val _downloadProgress = MutableStateFlow(0f)
    val downloadProgress: StateFlow<Float> = _downloadProgress.asStateFlow()
    private val _downloadingSystem = MutableStateFlow<String?>(null)
    val downloadingSystem: StateFlow<String?> = _downloadingSystem.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    private val _downloadComplete = MutableStateFlow(false)
    val downloadComplete: StateFlow<Boolean> = _downloadComplete.asStateFlow()
    private val _versionHistory = MutableStateFlow<List<RepositoryVersionOption>?>(null)
    val versionHistory: StateFlow<List<RepositoryVersionOption>?> = _versionHistory.asStateFlow()
    private val _isLoadingVersionHistory = MutableStateFlow(false)
    val isLoadingVersionHistory: StateFlow<Boolean> = _isLoadingVersionHistory.asStateFlow()
    private val _versionHistorySystemId = MutableStateFlow<String?>(null)
    val versionHistorySystemId: StateFlow<String?> = _versionHistorySystemId.asStateFlow()
    // Maps each option's ref (a commit sha or a release tag) to the server version behind it; the
    // whole map is replaced by every loadVersionHistory and read by downloadVersion.
    private var historyVersions = mapOf<String, RemoteVersion>()

    init {
        viewModelScope.coroutineScope.launch {
            try {
                // serverUrl is read when the load runs, so a changed server setting applies to
                // later calls as well.
                availableGameSystems = onServer(serverUrl()) { manifest() }
            } catch (e: Exception) {
                _errorMessage.value = "Couldn't load the list of game systems: ${e.message}"
            }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    fun resetDownloadComplete() {
        _downloadComplete.value = false
    }

    /** The fork of a [gameSystem] repository whose GitHub address is [githubUrl]. */
    fun findFork(gameSystem: GameSystem, githubUrl: String): RepositoryFork? =
        availableGameSystems.filter { it.gameSystem == gameSystem }.flatMap { it.forks }.firstOrNull { it.githubUrl == githubUrl }

    /** The server id of the installed copy of [gameSystem] (it may be a fork), else the game system's own. */
    private suspend fun sourceId(gameSystem: GameSystemRepository): String =
        fileOperations.getLocalRepositories().map { it.id }.firstOrNull { id -> id == gameSystem.id || gameSystem.forks.any { it.repositoryId == id } } ?: gameSystem.id

    /** Installs the newest release (or, without releases, the newest commit) of [fork] or of [gameSystem] itself. */
    fun downloadGameSystem(gameSystem: GameSystemRepository, option: DownloadOption, fork: RepositoryFork? = null) = download(gameSystem) {
        // A chosen fork is installed from its own server id, otherwise the game system's.
        val id = fork?.repositoryId ?: gameSystem.id
        val version = when (option) {
            // Both lookups returning null makes the throw below run, which download turns into an
            // error message.
            DownloadOption.LATEST_RELEASE -> latest(id, commits = false) ?: latest(id, commits = true)
            DownloadOption.LATEST_COMMIT -> latest(id, commits = true)
        } ?: throw IllegalStateException("No version of ${gameSystem.displayName} is available")
        // The install result is the Repository the work block returns; progress values go straight
        // into the shared progress flow.
        install(fileOperations, id, version, fork?.githubUrl ?: gameSystem.githubUrl) { _downloadProgress.value = it }
    }

    /** Installs a version picked from [versionHistory], replacing the installed one. */
    fun downloadVersion(gameSystem: GameSystemRepository, option: RepositoryVersionOption) = download(gameSystem) {
        // A ref missing from the last loaded history still installs: the version is built from the
        // ref alone, placed in its first three fields, with null for the last two.
        val version = historyVersions[option.ref] ?: RemoteVersion(option.ref, option.ref, option.ref, null, null)
        // sourceId targets whichever copy is installed, the game system's own or a fork, so the
        // picked version replaces it.
        install(fileOperations, sourceId(gameSystem), version, gameSystem.githubUrl) { _downloadProgress.value = it }
    }

    /** Lists commits for a repository installed from a commit, else releases; an empty list when the server can't be read. */
    fun loadVersionHistory(gameSystem: GameSystemRepository, installedVersionName: String?, installedCommitSha: String?) {
        // Set before launching so the UI switches to this system at once; the id is checked again
        // when results arrive.
        _versionHistorySystemId.value = gameSystem.id
        _versionHistory.value = null
        _isLoadingVersionHistory.value = true
        viewModelScope.coroutineScope.launch {
            // Dates are epoch milliseconds and are formatted as a day in the device's default time
            // zone.
            val day = SimpleDateFormat("yyyy-MM-dd")
            val options = try {
                onServer(serverUrl()) {
                    val id = sourceId(gameSystem)
                    // Whether commits or releases are listed follows the installed version's name.
                    if (RepositoryVersionHistory.usesCommits(installedVersionName)) {
                        // A commit with sha "abcdef1234" and message "Add units\nmore" gets the
                        // label "abcdef1 Add units"; the detail joins author and day with " · ",
                        // skipping whichever is null.
                        commits(id).map { c ->
                            c.toVersion() to RepositoryVersionOption(
                                label = "${c.sha.take(7)} ${c.message.lineSequence().first()}".trim(),
                                detail = listOfNotNull(c.author, c.date?.let { day.format(Date(it)) }).joinToString(" · "),
                                isInstalled = c.sha == installedCommitSha,
                                ref = c.sha,
                            )
                        }
                    } else {
                        // Releases are labelled by name, detailed by publish day (empty when
                        // unknown), marked installed when their tag matches, and referenced by
                        // tag.
                        releases(id).map { r ->
                            r.toVersion() to RepositoryVersionOption(r.name, r.publishedAt?.let { day.format(Date(it)) }.orEmpty(), r.tagName == installedVersionName, r.tagName)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure is shown as an empty history, not as an error, and also empties
                // historyVersions.
                emptyList()
            }
            // Refs are keys, so a ref listed twice keeps its last version.
            historyVersions = options.associate { (version, option) -> option.ref to version }
            // A result that arrives after another game system's history was requested is not
            // shown, though historyVersions above has already been replaced.
            if (_versionHistorySystemId.value == gameSystem.id) _versionHistory.value = options.map { it.second }
            // Cleared whether or not the result was shown.
            _isLoadingVersionHistory.value = false
        }
    }

    private fun download(gameSystem: GameSystemRepository, work: suspend RepositoryServer.() -> Repository) {
        // One install at a time; a call made while one is running returns without doing anything.
        if (_isDownloading.value) return
        // The flags are set before launching, so a second call made right after already sees them.
        _isDownloading.value = true
        _downloadingSystem.value = gameSystem.id
        _downloadProgress.value = 0f
        viewModelScope.coroutineScope.launch {
            try {
                onServer(serverUrl(), work)
                // Only success sets this, and it stays true until resetDownloadComplete clears it.
                _downloadComplete.value = true
            } catch (e: Exception) {
                _errorMessage.value = "Couldn't install ${gameSystem.displayName}: ${e.message}"
            } finally {
                // Runs on success and failure alike; the progress value keeps its last value.
                _isDownloading.value = false
                _downloadingSystem.value = null
            }
        }
    }
}

/** Checks installed repositories against the repository server and installs their updates. */
class RepositoryManagerViewModel(
    private val platformFileOperations: PlatformFileOperations,
    private val settingsRepository: SettingsRepository,
    private val serverUrl: () -> String = { settingsRepository.serverBaseUrl },
) : ViewModel() {
    private val _updateCheckStatus = MutableStateFlow(DownloadStatus.IDLE)
    val updateCheckStatus: StateFlow<DownloadStatus> = _updateCheckStatus.asStateFlow()

    /** By repository id. */
    private val _repositoryUpdates = MutableStateFlow<Map<String, UpdateCheckResult>>(emptyMap())
    val repositoryUpdates: StateFlow<Map<String, UpdateCheckResult>> = _repositoryUpdates.asStateFlow()
    private val _downloadStatus = MutableStateFlow(DownloadStatus.IDLE)
    val downloadStatus: StateFlow<DownloadStatus> = _downloadStatus.asStateFlow()
    private val _downloadProgress = MutableStateFlow(0f)
    val downloadProgress: StateFlow<Float> = _downloadProgress.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** Drops update results of repositories that are no longer installed. */
    fun loadLocalRepositories() {
        viewModelScope.coroutineScope.launch {
            // Local repositories are read on the IO dispatcher; no server call is made here.
            val ids = withContext(Dispatchers.IO) { platformFileOperations.getLocalRepositories() }.map { it.id }.toSet()
            // Keeps only the results whose id is still installed.
            _repositoryUpdates.value = _repositoryUpdates.value.filterKeys { it in ids }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /** Checks every installed repository; ones the server doesn't know are left out. */
    fun checkForUpdates() {
        // Set before launching so the UI shows the check starting immediately.
        _updateCheckStatus.value = DownloadStatus.CHECKING_UPDATE
        viewModelScope.coroutineScope.launch {
            try {
                val repositories = withContext(Dispatchers.IO) { platformFileOperations.getLocalRepositories() }
                // Each check is wrapped on its own, so one failing repository is only left out;
                // the client is shared by all checks.
                val results = onServer(serverUrl()) { repositories.mapNotNull { r -> runCatching { r.id to checkUpdate(r) }.getOrNull() } }
                // With repositories installed but no check succeeding, the server is taken to be
                // unreachable; with none installed the check completes with an empty map.
                if (results.isEmpty() && repositories.isNotEmpty()) throw IllegalStateException("The repository server can't be reached")
                // Replaces the whole map, dropping results of earlier checks.
                _repositoryUpdates.value = results.toMap()
                _updateCheckStatus.value = DownloadStatus.COMPLETE
            } catch (e: Exception) {
                _errorMessage.value = "Couldn't check for updates: ${e.message}"
                _updateCheckStatus.value = DownloadStatus.ERROR
            }
        }
    }

    /** Checks one repository and installs its update when there is one. */
    fun checkForUpdates(repository: Repository) = update(repository, checkFirst = true)

    // Installs the latest version without checking first.
    fun updateRepository(repository: Repository) = update(repository, checkFirst = false)

    private fun update(repository: Repository, checkFirst: Boolean) {
        _downloadStatus.value = DownloadStatus.DOWNLOADING
        _downloadProgress.value = 0f
        viewModelScope.coroutineScope.launch {
            try {
                onServer(serverUrl()) {
                    // With no update this returns from the block only, so the lines after onServer
                    // still run: the entry is removed and the status becomes COMPLETE.
                    if (checkFirst && !checkUpdate(repository).hasUpdate) return@onServer
                    // Commit-based installs update to the newest commit, release-based ones to the
                    // newest release.
                    val commits = RepositoryVersionHistory.usesCommits(repository.latestVersion()?.name)
                    val version = latest(repository.id, commits) ?: throw IllegalStateException("${repository.name} is not on the server")
                    install(platformFileOperations, repository.id, version, repository.githubUrl.orEmpty()) { _downloadProgress.value = it }
                }
                // Builds a new map without this repository and assigns it, so collectors receive
                // the change.
                _repositoryUpdates.value -= repository.id
                _downloadStatus.value = DownloadStatus.COMPLETE
            } catch (e: Exception) {
                _errorMessage.value = "Couldn't update ${repository.name}: ${e.message}"
                _downloadStatus.value = DownloadStatus.ERROR
            }
        }
    }
}

/**
 * The catalogues of one installed game system in its details: each can be copied to the user's
 * downloads folder, or its unit list written there as text.
 */
class RepositoryViewModel(
    private val repositoryHelper: RepositoryHelper,
    private val entry: RepositoryGameSystem,
    private val downloadsDirectory: File = File(System.getProperty("user.home"), "Downloads"),
) : ViewModel() {
    private val _isLoadingDownload = MutableStateFlow(false)
    val isLoadingDownload: StateFlow<Boolean> = _isLoadingDownload.asStateFlow()
    private val _downloadedFile = MutableStateFlow<File?>(null)
    val downloadedFile: StateFlow<File?> = _downloadedFile.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Read from the helper on every access, not cached.
     */
    val catalogueNames: List<String> get() = repositoryHelper.getCatalogueNames(entry.repository, entry.version, entry.id)

    /** Copies the catalogue file, next to an existing copy under a numbered name. */
    fun downloadRepositoryCatalogue(filename: String) = save(filename, overwrite = false) { File(entry.repository.url, "${entry.version.name}/$filename").readBytes() }

    /**
     * Writes over a file with the same name instead of picking a numbered one.
     */
    fun downloadRepositoryCatalogueAndOverWrite(filename: String) = save(filename, overwrite = true) { File(entry.repository.url, "${entry.version.name}/$filename").readBytes() }

    /** Writes the catalogue's units with their costs as a text list. */
    fun loadCatalogueUnitsForDownload(filename: String) = save("${filename.substringBeforeLast('.')} units.txt", overwrite = false) {
        // Builds the editing resources from the game system and every catalogue of the entry, as
        // the roster editor does, so entry links between catalogues resolve.
        val (repository, version) = entry.repository to entry.version
        val catalogue = repositoryHelper.getCatalogue(repository, version, filename)
        val all = repositoryHelper.getCatalogueNames(repository, version, entry.id).map { repositoryHelper.getCatalogue(repository, version, it) }
        val resources = RosterEditingResources().apply { gameSystem = repositoryHelper.getGameSystem(repository, version, entry.gameSystemFilename) }
        ProcessCatalogueLinksUseCase().execute(catalogue, all, resources)
        // With no force or roster, no category filter applies; each line is "name — category — N
        // pts", skipping null parts, and costs are truncated, so 95.7 becomes "95 pts".
        resources.availableUnits(null, null).joinToString("\n", postfix = "\n") { u ->
            listOfNotNull(u.name, u.categoryName, u.cost?.let { "${it.toLong()} pts" }).joinToString(" — ")
        }.toByteArray()
    }

    private fun save(fileName: String, overwrite: Boolean, content: () -> ByteArray) {
        // Set on the calling thread before launching and cleared in finally.
        _isLoadingDownload.value = true
        viewModelScope.coroutineScope.launch {
            try {
                // Only a successful write publishes a file; on failure the previous value stays.
                _downloadedFile.value = withContext(Dispatchers.IO) {
                    downloadsDirectory.mkdirs()
                    val base = File(fileName)
                    // Tries the plain name first, then numbered names: with "a.cat" present the
                    // file becomes "a (1).cat", then "a (2).cat", and so on; with overwrite the
                    // plain name is always taken.
                    val target = generateSequence(0) { it + 1 }.map { n ->
                        File(downloadsDirectory, if (n == 0) fileName else "${base.nameWithoutExtension} ($n).${base.extension}")
                    }.first { overwrite || !it.exists() }
                    // content runs here on the IO dispatcher, so reading and parsing catalogues
                    // stay off the caller's thread and their exceptions reach the catch below.
                    target.apply { writeBytes(content()) }
                }
            } catch (e: Exception) {
                _errorMessage.value = "Couldn't save $fileName: ${e.message}"
            } finally {
                _isLoadingDownload.value = false
            }
        }
    }
}
