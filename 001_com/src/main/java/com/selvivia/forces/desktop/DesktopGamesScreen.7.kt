package com.selvivia.forces.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.compose.games.scoring.SharedScoreTrackerContent
import com.selvivia.forcescore.compose.games.scoring.trackerActions
import com.selvivia.forcesmodels.GamesAnalytics
import com.selvivia.forcesmodels.games.ScoreTrackerTab
import com.selvivia.forcesmodels.scoring.ScoringSession
import com.selvivia.forcesmodels.viewmodels.GameScoringViewModel

/**
 * Content of the score route: shows the shared score tracker for the routed game once it is
 * loaded, and wires its actions to the desktop analytics and the screen's state.
 */
@Composable
private fun scoreRouteContent(
    scoringViewModel: GameScoringViewModel,
    scoreSelectedPlayer: MutableState<String>,
    scoreSelectedTab: MutableState<ScoreTrackerTab>,
    confirmScoreReset: MutableState<Boolean>,
    scoreSession: State<ScoringSession?>,
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<GamesRoute.Score>()
    val game by scoringViewModel.game.collectAsState()
    val results by scoringViewModel.results.collectAsState()
    val rulesets by scoringViewModel.rulesets.collectAsState()
    val hasLoaded by scoringViewModel.hasLoaded.collectAsState()
    val editedSinceLoad by scoringViewModel.editedSinceLoad.collectAsState()
    // A game still held from an earlier route is ignored until the one with the routed id loads;
    // meanwhile an empty box fills the screen.
    val loadedGame = game?.takeIf { it.id == route.gameId }
    if (loadedGame == null) {
        Box(Modifier.fillMaxSize())
        return
    }
    // Set only when the game was edited since loading and is not in progress.
    val isEditable = editedSinceLoad &&
        GameStatus.fromDb(loadedGame.status) != GameStatus.PLAYING
    val confirmReset = confirmScoreReset.value
    // This snapshot feeds the tracker for this composition. The score-recorded callback reads
    // scoreSession at call time instead, since the remembered callback would otherwise keep a
    // stale session.
    val currentSession = scoreSession.value
    val resultMap = results
    val rulesetList = rulesets
    // Comparing with true maps a null value to false, so the tracker is only told it has loaded on
    // a definite true.
    val hasLoadedTracker = hasLoaded == true
    // Keyed on the view model and game id, so the callbacks are rebuilt only when these change;
    // they keep the loadedGame captured at that point.
    val actions = remember(
        scoringViewModel,
        loadedGame.id,
    ) {
        // Scoring starts and resets are logged; a recorded score is logged with the
        // current session's ruleset id as its mode.
        trackerActions(
            viewModel = scoringViewModel,
            onScoringStarted = { mode ->
                if (mode == "reset") {
                    // A reset is logged with no parameters and never as a scoring start.
                    desktopLogEvent(GamesAnalytics.scoringReset)
                } else {
                    desktopLogEvent(
                        GamesAnalytics.scoringStarted,
                        mapOf(
                            GamesAnalytics.paramGameSystem to gameSystemParam(loadedGame),
                            GamesAnalytics.paramMode to mode,
                        ),
                    )
                }
            },
            onScoreRecorded = {
                val rulesetId = scoreSession.value?.configuration?.rulesetId
                desktopLogEvent(
                    GamesAnalytics.scoreRecorded,
                    mapOf(
                        GamesAnalytics.paramGameSystem to gameSystemParam(loadedGame),
                        GamesAnalytics.paramMode to GamesAnalytics.scoringModeParam(rulesetId),
                    ),
                )
            },
        )
    }
    val selectedPlayerId = scoreSelectedPlayer.value
    val selectedTab = scoreSelectedTab.value
    // Starting the game logs it and passes the current wall-clock time in milliseconds as the
    // start time.
    SharedScoreTrackerContent(
        game = loadedGame,
        session = currentSession,
        results = resultMap,
        rulesets = rulesetList,
        hasLoaded = hasLoadedTracker,
        actions = actions,
        selectedPlayerId = selectedPlayerId,
        onSelectedPlayerIdChange = { scoreSelectedPlayer.value = it },
        selectedTab = selectedTab,
        onSelectedTabChange = { scoreSelectedTab.value = it },
        confirmReset = confirmReset,
        onConfirmResetChange = { confirmScoreReset.value = it },
        isEditable = isEditable,
        onStartGame = {
            desktopLogEvent("game_started", mapOf("game_system" to gameSystemParam(loadedGame)))
            scoringViewModel.startGame(System.currentTimeMillis())
        },
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
    )
}
