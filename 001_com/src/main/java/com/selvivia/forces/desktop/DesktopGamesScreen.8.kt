package com.selvivia.forces.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcesmodels.viewmodels.GameScoringViewModel
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Confirm button for the delete dialog. Deleting also clears deletingGame, which closes the
 * dialog.
 */
@Composable
private fun deleteGameButton(
    viewModel: GamesListViewModel,
    game: GameVO,
    setDeletingGame: MutableState<GameVO?>,
) {
    TextButton(
        onClick = remember(viewModel, game) { {
            // The event is logged before the delete call, so it is sent even if the deletion later
            // fails.
            desktopLogEvent("game_deleted")
            viewModel.deleteGame(game.id)
            setDeletingGame.value = null
        } },
    ) { deleteGameConfirmLabel() }
}

/**
 * Registers the list, details and scoring destinations. The same state holders are handed to
 * several routes, for example editingGame and rosterMetas, so a change made on one screen shows on
 * the others.
 */
private fun NavGraphBuilder.gamesRoutes(
    navController: NavHostController,
    platform: DesktopGamesPlatform,
    uselessKnowledgeHelper: UselessKnowledgeHelper,
    proSubscription: ProSubscription,
    viewModel: GamesListViewModel,
    viewingPlan: MutableState<GamePlanVO?>,
    generatingPlanFor: MutableState<GameVO?>,
    showPlanProRequired: MutableState<Boolean>,
    showTagsProRequired: MutableState<Boolean>,
    editingGame: MutableState<GameVO?>,
    deletingGame: MutableState<GameVO?>,
    viewMode: MutableState<*>,
    upcomingGames: State<List<GameVO>>,
    playedGames: State<List<GameVO>>,
    unscheduledGames: State<List<GameVO>>,
    rosterMetas: State<Map<Long, GameRosterMeta?>>,
    photoCounts: State<Map<Long, Int>>,
    planCounts: State<Map<Long, Int>>,
    detailsGame: State<GameVO?>,
    detailsPhotos: State<List<MediaVO>>,
    detailsPlans: State<List<GamePlanVO>>,
    detailsSession: State<GameSessionVO?>,
    scoreSession: State<GameSessionVO?>,
    hasLoaded: State<Boolean>,
    gamesRepository: GamesRepository,
    scope: CoroutineScope,
    onOpenDataSettings: () -> Unit,
    onOpenRoster: (Long) -> Unit,
    scoringViewModel: GameScoringViewModel,
    scoreSelectedPlayer: MutableState<*>,
    scoreSelectedTab: MutableState<*>,
    confirmScoreReset: MutableState<Boolean>,
    groupGamesBySystem: State<Boolean>,
    collapsedGameFolders: MutableState<Set<String>>,
) {
    // List screen
    composable<GamesRoute.List> {
        // Each destination gets its own scope and back stack entry as contentScope and entry.
        gamesListContent(
            navController = navController,
            platform = platform,
            uselessKnowledgeHelper = uselessKnowledgeHelper,
            proSubscription = proSubscription,
            viewMode = viewMode,
            upcomingGames = upcomingGames,
            playedGames = playedGames,
            unscheduledGames = unscheduledGames,
            rosterMetas = rosterMetas,
            deletingGame = deletingGame,
            editingGame = editingGame,
            hasLoaded = hasLoaded,
            photoCounts = photoCounts,
            planCounts = planCounts,
            groupGamesBySystem = groupGamesBySystem,
            collapsedGameFolders = collapsedGameFolders,
            contentScope = this,
            entry = it,
        )
    }

    // Details screen
    composable<GamesRoute.Details> { backStackEntry ->
        gamesDetailsContent(
            gamesRepository = gamesRepository,
            proSubscription = proSubscription,
            viewModel = viewModel,
            onOpenDataSettings = onOpenDataSettings,
            scope = scope,
            navController = navController,
            platform = platform,
            detailsGame = detailsGame,
            detailsPhotos = detailsPhotos,
            detailsPlans = detailsPlans,
            rosterMetas = rosterMetas,
            detailsSession = detailsSession,
            onOpenRoster = onOpenRoster,
            showTagsProRequired = showTagsProRequired,
            editingGame = editingGame,
            viewingPlan = viewingPlan,
            generatingPlanFor = generatingPlanFor,
            showPlanProRequired = showPlanProRequired,
            contentScope = this,
            entry = backStackEntry,
        )
    }

    // Scoring screen
    composable<GamesRoute.Score> { backStackEntry ->
        gamesScoreContent(
            scoringViewModel = scoringViewModel,
            scoreSelectedPlayer = scoreSelectedPlayer,
            scoreSelectedTab = scoreSelectedTab,
            confirmScoreReset = confirmScoreReset,
            scoreSession = scoreSession,
            contentScope = this,
            entry = backStackEntry,
        )
    }
}

/**
 * Saves a game from the editor, logs whether it was created or updated, then closes the editor.
 */
private fun onSave(
    viewModel: GamesListViewModel,
    editingGame: MutableState<GameVO?>,
    editFocusesResult: MutableState<Boolean>,
    saved: GameVO,
    newMedia: List<MediaVO>,
    deleted: List<Long>,
) {
    // A game that has not been stored yet still has id 0.
    if (saved.id == 0L) {
        // Only new games report their status along with the game system.
        desktopLogEvent(
            "game_created",
            mapOf(
                "game_system" to gameSystemParam(saved),
                "status" to saved.status,
            ),
        )
    } else {
        desktopLogEvent(
            "game_updated",
            mapOf("game_system" to gameSystemParam(saved)),
        )
    }
    // The created or updated choice above reads saved.id as it was before this save.
    viewModel.saveGame(saved, newMedia, deleted)
    // Clearing editingGame closes the editor. The focus flag is reset so the next edit starts
    // without it.
    editingGame.value = null
    editFocusesResult.value = false
}

@Composable
private fun generatePlanButton(generatingPlanFor: MutableState<GameVO?>) =
    TextButton(onClick = remember { { generatingPlanFor.value = null } }) {
        generatePlanDismissLabel()
    }

@Composable
private fun loadErrorText(loadError: MutableState<String?>) = Text(loadError.value!!)

@Composable
private fun planProRequiredButton(showPlanProRequired: MutableState<Boolean>) =
    TextButton(onClick = remember { { showPlanProRequired.value = false } }) {
        planProRequiredDismissLabel()
    }

@Composable
private fun tagsProRequiredButton(showTagsProRequired: MutableState<Boolean>) =
    TextButton(onClick = remember { { showTagsProRequired.value = false } }) {
        tagsProRequiredDismissLabel()
    }
