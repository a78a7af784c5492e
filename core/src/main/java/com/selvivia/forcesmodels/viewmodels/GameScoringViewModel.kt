package com.selvivia.forcesmodels.viewmodels

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcesmodels.scoring.ScoreEvent
import com.selvivia.forcesmodels.scoring.ScoringRuleset
import com.selvivia.forcesmodels.scoring.ScoringRulesets
import com.selvivia.forcesmodels.scoring.ScoringSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The score tracker of one game at a time ([load]): its session, totals and score actions. */
class GameScoringViewModel(
    private val gamesRepository: GamesRepository,
    private val gameScoringRepository: GameScoringRepository,
) : ViewModel() {
    private val scope get() = viewModelScope.coroutineScope
    private var loadJobs = emptyList<Job>()
    private var gameId = 0L
    private val saveLock = Mutex()

    private val mutableSession = MutableStateFlow<ScoringSession?>(null)
    private val mutableGame = MutableStateFlow<GameVO?>(null)
    private val loaded = MutableStateFlow(false)
    private val edited = MutableStateFlow(false)

    val session: StateFlow<ScoringSession?> = mutableSession
    val game: StateFlow<GameVO?> = mutableGame
    val hasLoaded: StateFlow<Boolean> = loaded

    /** Set by any score change after [load] that changes the session. */
    val editedSinceLoad: StateFlow<Boolean> = edited

    /** Each player's total, by player id. */
    val results: StateFlow<Map<String, Int>> =
        mutableSession.map { s -> s?.playerIds?.associateWith(s::total).orEmpty() }.stateIn(scope, SharingStarted.Eagerly, emptyMap())
    val rulesets: StateFlow<List<ScoringRuleset>> = MutableStateFlow(ScoringRulesets.all)

    /** Follows [gameId]'s game and stored session, dropping the previous game's. */
    fun load(gameId: Long) {
        loadJobs.forEach { it.cancel() }
        this.gameId = gameId
        mutableSession.value = null
        mutableGame.value = null
        loaded.value = false
        edited.value = false
        loadJobs = listOf(
            scope.launch { gamesRepository.observeById(gameId).collect { mutableGame.value = it } },
            scope.launch {
                gameScoringRepository.observeSession(gameId).collect {
                    mutableSession.value = it
                    loaded.value = true
                }
            },
        )
    }

    /** The game's stored session, or a new one with the ruleset of the game's system. */
    private suspend fun storedOrNew(id: Long) = gameScoringRepository.session(id)
        ?: ScoringSession.create(id, ScoringRulesets.forGameSystem(gamesRepository.observeById(id).first()?.gameSystem))

    /**
     * Applies [change] to the stored session (a new one when the game has none yet) and stores the
     * result. Changes run one at a time on what is stored, so quick taps never lose each other; a
     * change that hands the session back, or one equal to the stored one, stores nothing and is no edit.
     */
    private fun change(change: (ScoringSession) -> ScoringSession) {
        val id = gameId
        scope.launch {
            saveLock.withLock {
                val stored = gameScoringRepository.session(id)
                val session = stored ?: storedOrNew(id)
                val changed = change(session)
                if (changed !== session && changed != stored) {
                    edited.value = true
                    gameScoringRepository.save(changed)
                }
            }
        }
    }

    fun recordScore(playerId: String, category: String, points: Int) =
        change { it.record(ScoreEvent(playerId, it.round, category, points)) }

    fun setRound(round: Int) = change { it.copy(round = round.coerceIn(1, it.configuration.rounds)) }

    fun selectRuleset(rulesetId: String) =
        change { ScoringSession.create(it.gameId, ScoringRulesets.byId(rulesetId)).copy(events = it.events, round = it.round) }

    /** Clears every score, keeping the ruleset. */
    fun reset() = change { ScoringSession(it.gameId, it.configuration, it.playerIds) }

    fun undo(playerId: String? = null) = change { it.undo(playerId) }

    fun redo() = change { it.redo() }

    /** Starts the game now and opens its score sheet. */
    fun startGame(startedAtMillis: Long) {
        val id = gameId
        scope.launch {
            gamesRepository.start(id, startedAtMillis)
            saveLock.withLock { gameScoringRepository.save(storedOrNew(id)) }
        }
    }
}
