/*
 * Keeps the tournament trend and podium lists in step with the latest requested game system and
 * country. `refresh` only writes the `query` StateFlow; nothing is fetched until `start` launches
 * the single collector. For each non-null query, the collector loads monthly results and podiums
 * in parallel and publishes both. `collectLatest` cancels an unfinished load when a newer query
 * arrives. Because StateFlow drops a value equal to the current one, repeating the same query does
 * not reload. On failure both lists are emptied.
 */
package com.selvivia.forcescore.meta.viewmodels

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.models.TournamentPodiumDTO
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** A faction's win rate (draws count half) by month, oldest first. */
data class FactionTrend(val faction: String, val games: Int, val months: List<MonthlyWinRate>)

/**
 * `winRate` is 0…1 over `games` games in that month.
 */
data class MonthlyWinRate(val month: String, val games: Int, val winRate: Float)

/** Monthly win rates and the latest podiums for the game system and country last asked for. */
class TournamentTrendsViewModel(private val repo: TournamentResultsRepository) : ViewModel() {
    /**
     * Null until the first `refresh`; `filterNotNull` keeps the collector idle until then.
     */
    private val query = MutableStateFlow<Pair<TournamentGameSystem, String?>?>(null)
    /**
     * Makes `start` idempotent, so at most one collector follows `query`.
     */
    private var started = false

    private val _monthlyTrends = MutableStateFlow<List<FactionTrend>>(emptyList())

    /** Most games first. */
    val monthlyTrends: StateFlow<List<FactionTrend>> = _monthlyTrends

    private val _podiums = MutableStateFlow<List<TournamentPodiumDTO>>(emptyList())

    /** Newest event first, placings by rank. */
    val podiums: StateFlow<List<TournamentPodiumDTO>> = _podiums

    /** Starts following [refresh]; a newer request cancels one still loading. Later calls do nothing. */
    fun start() {
        if (started) return
        started = true
        viewModelScope.coroutineScope.launch {
            query.filterNotNull().collectLatest { (system, country) ->
                try {
                    coroutineScope {
                        // Both requests run at once. Inside `coroutineScope`, a failure in one
                        // cancels the other and reaches the catch below.
                        val months = async { repo.getMonthlyResults(system.apiKey, system.apiEdition, country) }
                        val podiums = async { repo.getPodiums(system.apiKey, system.apiEdition, country) }
                        // Rows are grouped by faction, and factions are sorted by their total
                        // games. Each faction's months are merged by month key in the key's
                        // natural sort order.
                        _monthlyTrends.value = months.await().groupBy { it.faction }.map { (faction, rows) ->
                            FactionTrend(
                                faction = faction,
                                games = rows.sumOf { it.games },
                                months = rows.groupBy { it.month }.toSortedMap().map { (month, m) ->
                                    val games = m.sumOf { it.games }
                                    // A draw counts as half a win: 10 wins and 4 draws in 20 games
                                    // gives (10 + 2) / 20 = 0.6. Zero games yields 0 instead of
                                    // dividing by zero.
                                    MonthlyWinRate(month, games, if (games == 0) 0f else (m.sumOf { it.wins } + m.sumOf { it.draws } / 2f) / games)
                                },
                            )
                        }.sortedByDescending { it.games }
                        // Events are sorted by date, newest first, and each event's placings are
                        // re-sorted by rank on a copy.
                        _podiums.value = podiums.await().sortedByDescending { it.date }
                            .map { it.copy(placings = it.placings.sortedBy { p -> p.rank }) }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that `collectLatest` can cancel the stale load when a newer
                    // query arrives.
                    throw e
                } catch (e: Exception) {
                    // Trends are an extra under the results: they vanish rather than show another system's.
                    _monthlyTrends.value = emptyList()
                    _podiums.value = emptyList()
                }
            }
        }
    }

    /**
     * Only records the request. Data arrives once `start` has been called.
     */
    fun refresh(gameSystem: TournamentGameSystem, countryCode: String?) {
        query.value = gameSystem to countryCode
    }
}
