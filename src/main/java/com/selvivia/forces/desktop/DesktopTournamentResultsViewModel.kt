/*
 * Holds the state of a desktop tournament results screen as read-only StateFlows, each backed by a
 * private mutable flow: faction stats, country stats, loading, error, the selected country and
 * game system, and the view mode. Callers change selections through the select methods, which
 * reset dependent state and start repository fetches on the view model's coroutine scope. Faction
 * fetches depend on both the game system and the country, while country fetches depend only on the
 * game system. So choosing a country reloads factions only, and choosing a system clears the
 * country and reloads both. Results arrive in the flows asynchronously; no method returns them.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.compose.components.TournamentResultsViewMode
import com.selvivia.forcescore.tournaments.models.BCPCountryStatDTO
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepository
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DesktopTournamentResultsViewModel(
    private val tournamentResultsRepository: TournamentResultsRepository
) : ViewModel() {

    /**
     * Starts empty, and a failed fetch keeps the previous list here while the message goes to
     * error.
     */
    private val _factions = MutableStateFlow<List<BCPFactionStatDTO>>(emptyList())
    val factions: StateFlow<List<BCPFactionStatDTO>> = _factions

    private val _countries = MutableStateFlow<List<BCPCountryStatDTO>>(emptyList())
    val countries: StateFlow<List<BCPCountryStatDTO>> = _countries

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _selectedCountryCode = MutableStateFlow<String?>(null)
    val selectedCountryCode: StateFlow<String?> = _selectedCountryCode

    private val _selectedCountryDisplayName = MutableStateFlow<String?>(null)
    val selectedCountryDisplayName: StateFlow<String?> = _selectedCountryDisplayName

    private val _selectedGameSystem = MutableStateFlow(TournamentGameSystem.WARHAMMER_40K)
    val selectedGameSystem: StateFlow<TournamentGameSystem> = _selectedGameSystem

    private val _viewMode = MutableStateFlow(TournamentResultsViewMode.LIST)
    val viewMode: StateFlow<TournamentResultsViewMode> = _viewMode

    fun selectViewMode(mode: TournamentResultsViewMode) {
        _viewMode.value = mode
    }

    fun selectCountry(code: String?, displayName: String?) {
        _selectedCountryCode.value = code
        _selectedCountryDisplayName.value = displayName
        // A non-null code switches to LIST, while passing null to clear the country keeps the
        // current mode. Countries are not refetched because they do not depend on the selected
        // country.
        if (code != null) _viewMode.value = TournamentResultsViewMode.LIST
        loadFactions()
    }

    fun selectGameSystem(system: TournamentGameSystem) {
        _selectedGameSystem.value = system
        // The country is cleared before load() so that the new fetches do not filter by a country
        // from the previous system.
        _selectedCountryCode.value = null
        _selectedCountryDisplayName.value = null
        load()
    }

    fun load() {
        loadFactions()
        loadCountries()
    }

    /** The newest faction fetch; a new one cancels it, so only the newest writes its result. */
    private var factionsJob: Job? = null

    private fun loadFactions() {
        factionsJob?.cancel()
        factionsJob = viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // Selections are read when the coroutine runs, not when loadFactions is called.
                val system = _selectedGameSystem.value
                _factions.value = tournamentResultsRepository.getFactions(
                    system.apiKey,
                    system.apiEdition,
                    _selectedCountryCode.value
                )
            } catch (e: CancellationException) {
                // Rethrown so that a fetch cancelled by a newer one is not reported as an error.
                throw e
            } catch (e: Exception) {
                // A null message falls back to the fixed text, so error is non-null after every
                // failure here.
                _error.value = e.message ?: "Failed to load tournament results"
            } finally {
                // A cancelled fetch leaves the flag to the one that replaced it.
                if (isActive) _isLoading.value = false
            }
        }
    }

    private fun loadCountries() {
        // This fetch changes neither isLoading nor error.
        viewModelScope.coroutineScope.launch {
            try {
                val system = _selectedGameSystem.value
                _countries.value = tournamentResultsRepository.getCountries(
                    system.apiKey,
                    system.apiEdition
                )
            } catch (e: Exception) {
                // Errors are not shown; the country list is emptied, so no other system's countries stay
                _countries.value = emptyList()
            }
        }
    }
}
