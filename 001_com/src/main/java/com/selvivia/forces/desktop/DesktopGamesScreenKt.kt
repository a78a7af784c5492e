package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanSummary
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.compose.games.GameDetailsActions
import com.selvivia.forcescore.compose.games.SharedGameDetailsContent
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcesmodels.GamesAnalytics
import com.selvivia.forcesmodels.scoring.ScoringSession
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import kotlinx.coroutines.CoroutineScope

// Game details destination: shows the details content once the loaded game matches
// the route's game id, otherwise an empty box fills the screen.
@Composable
private fun DesktopGamesDetailsEntry(
    gamesRepository: GamesRepository,
    proSubscription: ProSubscription,
    viewModel: GamesListViewModel,
    onOpenDataSettings: () -> Unit,
    scope: CoroutineScope,
    navController: NavHostController,
    platform: DesktopGamesPlatform,
    detailsGame: State<GameVO?>,
    detailsPhotos: State<List<ByteArray>>,
    detailsPlans: State<List<GamePlanSummary>>,
    rosterMetas: State<List<RosterMeta>>,
    detailsSession: State<ScoringSession?>,
    onOpenRoster: (String?) -> Unit,
    showTagsProRequired: MutableState<Boolean>,
    editingGame: MutableState<GameVO?>,
    viewingPlan: MutableState<GamePlanSummary?>,
    generatingPlanFor: MutableState<GameVO?>,
    showPlanProRequired: MutableState<Boolean>,
    entry: NavBackStackEntry
) {
    val route = entry.toRoute<GamesRoute.Details>()
    val game = detailsGame.value
    // Keyed on id and status, so details reload when another game arrives or this game's status
    // changes, not on every recomposition. The effect also runs while the game is still null.
    LaunchedEffect(game?.id, game?.status) { loadGameDetails(game) }
    // A non-null game that doesn't match the route is left over from an earlier destination, so it
    // is never rendered under this route's id.
    if (game != null && game.id == route.gameId) {
        SharedGameDetailsContent(
            game = game,
            photos = detailsPhotos.value,
            plans = detailsPlans.value,
            rosters = rosterMetas.value,
            gamesRepository = gamesRepository::loadPhotos,
            platform = platform,
            session = detailsSession.value,
            canEdit = true,
            onTabSelected = { selectDetailsTab(it) },
            actions = GameDetailsActions(
                onEditGame = { editingGame.value = game },
                onPickPhoto = {},
                onTitleChange = { value -> updateGameTitle(game, viewModel, value) },
                onNotesChange = { value -> updateGameNotes(game, viewModel, value) },
                onOpenRoster = resolveRosterPath(game, rosterMetas.value)?.let { path -> { onOpenRoster(path) } },
                onOpenSettings = onOpenDataSettings,
                onOpenPlan = remember(scope, gamesRepository) { { plan: GamePlanSummary -> openGamePlan(scope, gamesRepository, viewingPlan, plan) } },
                onGeneratePlan = remember(game, proSubscription) {
                    {
                        // The tap is logged before the subscription check, so taps by
                        // non-subscribers are counted too. The pro flag is sent as the text "true"
                        // or "false".
                        desktopLogEvent(GamesAnalytics.planGenerateTapped, mapOf(
                            GamesAnalytics.paramGameSystem to gameSystemParam(game),
                            GamesAnalytics.paramPro to proSubscription.subscribed.toString(),
                        ))
                        // Only subscribers reach plan generation. Everyone else only gets the
                        // pro-required flag, and generatingPlanFor stays unchanged.
                        if (proSubscription.subscribed) generatingPlanFor.value = game
                        else showPlanProRequired.value = true
                    }
                },
                onDelete = { deleteGame(viewModel, it) },
                onAddPhoto = { bytes -> addGamePhoto(viewModel, game, bytes) },
                onUpdatePhotos = { id, photos -> updateGamePhotos(viewModel, id, photos) },
                onRegisterRefresh = { onRegister -> refreshGameDetails(game, gamesRepository, onRegister) },
                onRequestTagsPro = if (proSubscription.subscribed) null else remember { { showTagsProRequired.value = true } },
                onUpdateStatus = remember { { status: String -> updateGameStatus(status) } },
                onUpdateRegion = remember { { region: String -> updateGameRegion(region) } },
                onDeletePlan = { planId -> deleteGamePlan(viewModel, planId) },
                onOpenScoreTracker = remember(game, navController) {
                    {
                        // The entry value "details" marks that the tracker was opened from this
                        // screen.
                        desktopLogEvent(GamesAnalytics.scoreTrackerOpened, mapOf(GamesAnalytics.paramGameSystem to gameSystemParam(game), GamesAnalytics.paramEntry to "details"))
                        // game.id equals route.gameId here because of the guard above, so the
                        // tracker opens for the routed game.
                        navController.navigate(GamesRoute.Score(gameId = game.id))
                    }
                },
            ),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
        )
    } else {
        // This is also what shows while the first load is still pending.
        Box(Modifier.fillMaxSize())
    }
}
