/*
 * Collects the desktop results view model's state flows and passes them, with callbacks bound back
 * to that view model, into the shared TournamentResultsScreen. Effects keyed on the host
 * parameters keep the selection in line with them, pinning the country when host-locked and
 * applying a non-null suggested game system. A second, keyed TournamentTrendsViewModel is started
 * once and refreshed from the selected game system and country, and its monthly trends and podiums
 * go to the same screen.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import com.selvivia.forcescore.compose.components.TournamentResultsScreen
import com.selvivia.forcescore.meta.viewmodels.TournamentTrendsViewModel
import com.selvivia.forcescore.tournaments.models.CountryDisplayNames
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepositoryImpl

@Composable
fun TournamentResultsDetailScreen(
    viewModel: DesktopTournamentResultsViewModel,
    modifier: Modifier = Modifier,
    initialGameSystem: TournamentGameSystem? = null,
    countryOwnedByHost: Boolean = false,
    hostCountryCode: String? = null,
) {
    // Each collectAsState recomposes this function whenever its flow emits, so the values below
    // are snapshots from the latest composition.
    val factions by viewModel.factions.collectAsState()
    val countries by viewModel.countries.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val selectedCountryCode by viewModel.selectedCountryCode.collectAsState()
    val selectedCountryDisplayName by viewModel.selectedCountryDisplayName.collectAsState()
    val selectedGameSystem by viewModel.selectedGameSystem.collectAsState()
    val viewMode by viewModel.viewMode.collectAsState()

    // Force the country selection back to the host's home country whenever the
    // detail screen becomes (or re-becomes) host-locked. Relaunches on either
    // hostCountryCode change or owned-by-host flip.
    LaunchedEffect(countryOwnedByHost, hostCountryCode) {
        if (countryOwnedByHost) {
            val target = hostCountryCode
            // Reads the view model's live value rather than the collected snapshot, and skips the
            // call when equal; a null hostCountryCode selects a null code with a null display
            // name.
            if (target != viewModel.selectedCountryCode.value) {
                viewModel.selectCountry(
                    code = target,
                    displayName = target?.let { CountryDisplayNames.englishNameFor(it) },
                )
            }
        }
    }

    // Apply the suggested game system whenever it changes.
    LaunchedEffect(initialGameSystem) {
        // A null suggestion leaves the user's current game system untouched.
        if (initialGameSystem != null &&
            initialGameSystem != viewModel.selectedGameSystem.value
        ) {
            viewModel.selectGameSystem(initialGameSystem)
        }
    }

    // Fire an independent trends fetch whenever the selected game system or
    // country changes, separate from the viewModel.load() path.
    val trendsViewModel = viewModel(key = "tournamentTrends") {
        // The factory runs only when no view model exists under this key in the current owner, so
        // later recompositions reuse the same instance.
        TournamentTrendsViewModel(TournamentResultsRepositoryImpl())
    }
    LaunchedEffect(Unit) { trendsViewModel.start() }
    LaunchedEffect(selectedGameSystem, selectedCountryCode) {
        // Also runs on first composition, so the initial selection gets trends without any user
        // change.
        trendsViewModel.refresh(selectedGameSystem, selectedCountryCode)
    }
    val monthlyTrends by trendsViewModel.monthlyTrends.collectAsState()
    val podiums by trendsViewModel.podiums.collectAsState()

    LaunchedEffect(Unit) {
        // Runs once on entering composition; onRetry below calls the same load.
        viewModel.load()
    }

    TournamentResultsScreen(
        factions = factions,
        countries = countries,
        isLoading = isLoading,
        error = error,
        selectedCountryCode = selectedCountryCode,
        selectedCountryDisplayName = selectedCountryDisplayName,
        selectedGameSystem = selectedGameSystem,
        viewMode = viewMode,
        onViewModeSelected = viewModel::selectViewMode,
        onCountryClick = viewModel::selectCountry,
        onRetry = viewModel::load,
        modifier = modifier,
        countryPickerLocked = countryOwnedByHost,
        monthlyTrends = monthlyTrends,
        podiums = podiums,
    )
}
