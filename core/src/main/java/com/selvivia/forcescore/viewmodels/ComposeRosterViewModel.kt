package com.selvivia.forcescore.viewmodels

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.selvivia.forcesmodels.repository.Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class RepositoryVersionData(val version: String, val gameSystemFilename: String)

/**
 * A game system in the new-roster picker; [id] is `repositoryId|||file.gst`, [name] the game system's
 * name, which callers pass as `name` or `shortName`.
 */
class RepositoryData(
    val id: String,
    name: String? = null,
    val displayName: String,
    val url: String,
    val versions: List<RepositoryVersionData>,
    val versionDisplayString: String? = null,
    /** When the installed release was published, epoch milliseconds. */
    val lastUpdated: Long? = null,
    shortName: String? = null,
) {
    val name: String = name ?: shortName.orEmpty()
    val shortName: String get() = name
}

data class ComposeRosterUiState(
    val rosterName: String = "",
    val repositories: List<RepositoryData> = emptyList(),
    val selectedRepository: RepositoryData? = null,
    /** "Save to Forces account" can be offered: the feature is on and the user is signed in. */
    val forcesAccountAvailable: Boolean = false,
    val forcesAccountAtCapacity: Boolean = false,
    val saveToForcesAccount: Boolean = false,
) {
    val canCreate: Boolean get() = rosterName.isNotBlank() && selectedRepository != null
}

/** The first step of a new roster: its name and the installed game system it is for. */
abstract class ComposeRosterViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(ComposeRosterUiState())
    val uiState: StateFlow<ComposeRosterUiState> = _uiState.asStateFlow()

    fun updateRosterName(name: String) {
        _uiState.value = _uiState.value.copy(rosterName = name)
    }

    /** Replaces the picker's list, keeping the selection while it is still installed. */
    fun initializeRepositories(repos: List<RepositoryData>) {
        _uiState.value = _uiState.value.let { s -> s.copy(repositories = repos, selectedRepository = repos.firstOrNull { it.id == s.selectedRepository?.id }) }
    }

    fun selectRepository(repo: RepositoryData) {
        _uiState.value = _uiState.value.copy(selectedRepository = repo)
    }

    fun setForcesAccountAvailability(flagOn: Boolean, hasToken: Boolean, atCapacity: Boolean) {
        val available = flagOn && hasToken
        _uiState.value = _uiState.value.let { it.copy(forcesAccountAvailable = available, forcesAccountAtCapacity = atCapacity, saveToForcesAccount = it.saveToForcesAccount && available && !atCapacity) }
    }

    /** Only possible while the account is available and has room. */
    fun setSaveToForcesAccount(enabled: Boolean) {
        _uiState.value = _uiState.value.let { it.copy(saveToForcesAccount = enabled && it.forcesAccountAvailable && !it.forcesAccountAtCapacity) }
    }

    /** The installed repository behind a picker id, for update checks of the chosen game system. */
    abstract fun repositoryForPicker(pickerId: String): Repository?
    abstract fun createRepositoryManager(): RepositoryManagerViewModel
    abstract fun reloadRepositoriesAfterUpdate()
}
