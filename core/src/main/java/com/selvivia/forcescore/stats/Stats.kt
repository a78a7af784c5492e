/*
 * Computes the user's statistics from the rosters in the recent-files list and the recorded games.
 * StatsViewModel starts a coroutine that asks RosterDataProvider and StatsRepository for their
 * data and runs userStats on the Default dispatcher. It publishes the result in stats and tracks
 * progress in processingState, which also stops two runs from overlapping. userStats ranks game
 * systems, factions and units by how many rosters contain them. It also averages roster cost and
 * totals wins, losses and draws, both overall and per faction.
 */
package com.selvivia.forcescore.stats

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.selvivia.bsparse.BSParseK
import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.RosterMetaDAO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.games.isPlayed
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.RosterForceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.roundToInt

/** [count] of the user's rosters (or games) have [label]: [share] of them (0…1). */
data class StatEntry(val label: String, val count: Int, val share: Float, val gameSystemId: String? = null)

/** Played games; [winRate] counts a draw as half a win. */
data class GameRecord(val played: Int, val wins: Int, val losses: Int, val draws: Int) {
    /**
     * With 3 wins and 2 draws in 5 games the rate is (3 + 1) / 5 = 0.8; with no games it is 0
     * rather than a division by zero.
     */
    val winRate: Float get() = if (played == 0) 0f else (wins + draws / 2f) / played
}

data class FactionRecord(val label: String, val record: GameRecord)

/** The user's own stats, from the rosters they opened and the games they recorded. */
data class UserStats(
    val rosterCount: Int,
    val averagePoints: Int,
    val gameSystems: List<StatEntry>,
    val topFactions: List<StatEntry>,
    /** Each unit counted once per roster; [StatEntry.gameSystemId] keys its thumbnail. */
    val topUnits: List<StatEntry>,
    val games: GameRecord,
    val factionRecords: List<FactionRecord>,
)

interface StatsRepository {
    suspend fun games(): List<GameVO>
}

/** Games come from [gamesRepository]; without one there are none. */
class StatsRepositoryImpl(private val gamesRepository: GamesRepository? = null) : StatsRepository {
    /**
     * Only the first value that observeAll emits is used, so the stats are a snapshot and do not
     * follow later changes.
     */
    override suspend fun games(): List<GameVO> = gamesRepository?.observeAll()?.first().orEmpty()
}

interface RosterDataProvider {
    suspend fun rosters(): List<ForceInterface>
}

/** The rosters of the recent-files list that still open. */
class RosterDataProviderImpl(private val rosterMetaDAO: () -> RosterMetaDAO = { AppDatabaseHolder.database.rosterMetaDAO() }) : RosterDataProvider {
    override suspend fun rosters(): List<ForceInterface> = withContext(Dispatchers.IO) {
        // A roster whose file is missing or fails to parse is dropped without an error.
        rosterMetaDAO().getAllRosters().mapNotNull { meta ->
            runCatching { RosterForceFactory.createOrGeneric(BSParseK().readRoster(File(meta.filePath))) }.getOrNull()
        }
    }
}

class StatsViewModel(
    private val statsRepository: StatsRepository,
    private val rosterDataProvider: RosterDataProvider,
) : ViewModel() {
    enum class ProcessingState { IDLE, PROCESSING, DONE, FAILED }

    private val _processingState = MutableStateFlow(ProcessingState.IDLE)
    val processingState: StateFlow<ProcessingState> = _processingState

    private val _stats = MutableStateFlow<UserStats?>(null)
    val stats: StateFlow<UserStats?> = _stats

    /** Computes the stats unless they are there or on their way. */
    fun loadStats() {
        // Nothing starts while a run is in progress (PROCESSING) or after one has finished (DONE);
        // refresh always recomputes.
        if (_processingState.value == ProcessingState.IDLE || _processingState.value == ProcessingState.FAILED) refresh()
    }

    fun refresh() {
        // The state becomes PROCESSING before the launch, so a second call that comes right after
        // this one returns here.
        if (_processingState.value == ProcessingState.PROCESSING) return
        _processingState.value = ProcessingState.PROCESSING
        viewModelScope.coroutineScope.launch {
            // Any exception from the providers or from the computation ends in FAILED. The
            // previous stats stay in place, because _stats changes only on success.
            val computed = runCatching {
                val rosters = rosterDataProvider.rosters()
                val games = statsRepository.games()
                withContext(Dispatchers.Default) { userStats(rosters, games) }
            }
            computed.onSuccess { _stats.value = it }
            _processingState.value = if (computed.isSuccess) ProcessingState.DONE else ProcessingState.FAILED
        }
    }
}

/**
 * Each ranked list keeps at most this many entries; factionRecords has no such limit.
 */
private const val TOP = 10

internal fun userStats(rosters: List<ForceInterface>, games: List<GameVO>): UserStats {
    // Identical label pairs are counted, sorted by count and cut to TOP. The share divides by the
    // roster count, taken as at least 1: a faction in 3 of 4 rosters gets 0.75.
    fun ranked(labels: List<Pair<String, String?>>, of: Int) = labels.groupingBy { it }.eachCount().entries
        .sortedByDescending { it.value }.take(TOP)
        .map { (key, count) -> StatEntry(key.first, count, count.toFloat() / of.coerceAtLeast(1), key.second) }
    // Only games that isPlayed accepts count toward any record.
    val played = games.filter { it.isPlayed() }
    // Outcomes other than "win", "loss" and "draw" count as played but fall into none of the
    // three.
    fun record(of: List<GameVO>) = GameRecord(
        played = of.size,
        wins = of.count { it.outcome == "win" },
        losses = of.count { it.outcome == "loss" },
        draws = of.count { it.outcome == "draw" },
    )
    // Rosters with a cost of zero or less are left out of the average: costs of 1000, 2000 and 0
    // give 1500.
    val costed = rosters.filter { it.primaryCost > 0 }
    return UserStats(
        rosterCount = rosters.size,
        averagePoints = if (costed.isEmpty()) 0 else costed.sumOf { it.primaryCost }.toDouble().div(costed.size).roundToInt(),
        gameSystems = ranked(rosters.map { it.gameSystem.displayName to it.gameSystem.name }, rosters.size),
        topFactions = ranked(rosters.flatMap { f -> f.subdivisions.map { it.force.catalogueName to null }.distinct() }, rosters.size),
        topUnits = ranked(rosters.flatMap { f -> f.units.map { it.name to f.gameSystem.name }.distinct() }, rosters.size),
        games = record(played),
        factionRecords = played.filter { !it.myFaction.isNullOrBlank() }.groupBy { it.myFaction!! }
            .map { (faction, list) -> FactionRecord(faction, record(list)) }
            .sortedByDescending { it.record.played },
    )
}
