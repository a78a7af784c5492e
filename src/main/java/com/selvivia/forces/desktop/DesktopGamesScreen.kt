/*
 * Builds the desktop Games tab: a navigation host whose start destination is a list or calendar of
 * games, with Details and Score tracker destinations pushed on top, under one window header whose
 * actions change with the current route. DesktopGamesScreen holds all the state: view-model flows,
 * per-game flows keyed on the routed game id, and the flags behind its dialogs. It draws the edit,
 * plan, Pro-required, plan-view and delete dialogs over the host from those flags. The header and
 * routes reach that state through screenState wrappers, which read the screen's value on each
 * access and write back through a setter, and through a GamesNavValues snapshot that
 * rememberUpdatedState keeps current. A Finish raises openResultAfterFinish before the game is
 * finished, so the edit dialog opens focused on the result once the Details game is seen as
 * played.
 */
package com.selvivia.forces.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanSummary
import com.selvivia.forcescore.appdatabase.games.GameEntityCount
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.games.asRematch
import com.selvivia.forcescore.appdatabase.games.isPlayed
import com.selvivia.forcescore.appdatabase.games.toCalendarDraft
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcescore.compose.BetaTag
import com.selvivia.forcescore.compose.games.GameDetailsActions
import com.selvivia.forcescore.compose.games.GameRowActions
import com.selvivia.forcescore.compose.games.GamesViewMode
import com.selvivia.forcescore.compose.games.SharedGameActionsMenu
import com.selvivia.forcescore.compose.games.SharedGameCalendarView
import com.selvivia.forcescore.compose.games.SharedGameDetailsContent
import com.selvivia.forcescore.compose.games.SharedGamesListContent
import com.selvivia.forcescore.compose.games.gameTitle
import com.selvivia.forcescore.compose.games.scoring.SharedScoreTrackerContent
import com.selvivia.forcescore.compose.games.scoring.SharedScoreTrackerNavActions
import com.selvivia.forcescore.compose.games.scoring.trackerActions
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.utils.RosterPaths
import com.selvivia.forcesmodels.EmojiTags
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GamesAnalytics
import com.selvivia.forcesmodels.games.GameDetailsTab
import com.selvivia.forcesmodels.games.ScoreTrackerTab
import com.selvivia.forcesmodels.scoring.ScoringSession
import com.selvivia.forcesmodels.viewmodels.GameScoringViewModel
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.add_game_button
import forces.forcescore.generated.resources.symbol_calendar_today_24
import forces.forcescore.generated.resources.symbol_list_24
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.selvivia.forcescore.appdatabase.games.GamePhotoRef

/**
 * Screen root. onOpenRoster receives a roster path resolved on the Details route, and
 * onOpenDataSettings is passed through the graph to the Details route.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun DesktopGamesScreen(
    onOpenRoster: (String) -> Unit = {},
    onOpenDataSettings: () -> Unit = {},
) {
    // The repositories come from Koin and are passed to the view models, the routes and the
    // effects below.
    val gamesRepository = koinInject<GamesRepository>()
    val rosterMetaRepository = koinInject<RosterMetaRepository>()
    val uselessKnowledgeHelper = koinInject<UselessKnowledgeHelper>()
    // Created with remember and not held by any ViewModel store, so the list view model lives
    // exactly as long as this screen stays in composition.
    val viewModel = remember { GamesListViewModel(gamesRepository) }
    val unscheduledGames by viewModel.unscheduledGames.collectAsState()
    val upcomingGames by viewModel.upcomingGames.collectAsState()
    val playedGames by viewModel.playedGames.collectAsState()
    // Passed on to the list content so it can tell "still loading" apart from "loaded and empty".
    val hasLoaded by viewModel.hasLoaded.collectAsState()
    val photoCounts by viewModel.photoCounts.collectAsState()
    val planCounts by viewModel.planCounts.collectAsState()
    // Starts as an empty list until the repository emits. The list shows it, and Details resolves
    // roster paths against it.
    val rosterMetas by rosterMetaRepository.observeAll().collectAsState(emptyList())
    val gamesPlatform = DesktopGamesPlatform
    // Keyed on Unit, so the view event is logged once each time the screen enters composition and
    // not on later recompositions.
    LaunchedEffect(Unit) {
        desktopLogEvent("games_tab_viewed")
    }

    // `List` is the start destination; Details and Score are pushed on top of it.
    val navController = rememberNavController()
    // A state-backed back stack entry, so each navigation recomposes the screen and recomputes the
    // route, the title and the header actions.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Maps the top entry to a typed route: hasRoute checks the destination's route class and
    // toRoute decodes its arguments. For example, an entry for Details(gameId = 7) becomes
    // GamesRoute.Details with gameId 7. A null entry, before the graph is set, and the List
    // destination both fall to GamesRoute.List.
    val currentRoute: GamesRoute = when {
        backStackEntry?.destination?.hasRoute<GamesRoute.Details>() == true ->
            backStackEntry!!.toRoute<GamesRoute.Details>()
        backStackEntry?.destination?.hasRoute<GamesRoute.Score>() == true ->
            backStackEntry!!.toRoute<GamesRoute.Score>()
        else -> GamesRoute.List
    }
    // With no entry yet, the elvis yields true, which hides the button. It is also hidden on List
    // and shows on Details and Score.
    val showBackButton =
        !(backStackEntry?.destination?.hasRoute<GamesRoute.List>() ?: true)

    val gameScoringRepository = koinInject<GameScoringRepository>()
    val proSubscription = koinInject<ProSubscription>()

    // Details-only data layer (photos / plans / session resolved for the
    // currently-opened game; empty if Details isn't active).
    // `GamesListViewModel` covers the list side; `GameScoringViewModel`
    // owns the Score-route scoring flow.
    val currentDetailsGameId = (currentRoute as? GamesRoute.Details)?.gameId
    // At most one of these two ids is non-null, since both come from the single current route; on
    // List both are null.
    val currentScoreGameId = (currentRoute as? GamesRoute.Score)?.gameId
    // Keyed on the Details id: a new id swaps in a new repository flow, and any other route swaps
    // in flowOf(null), so the session reads null while Details is not on top.
    val session by remember(currentDetailsGameId) {
        currentDetailsGameId?.let { gameScoringRepository.observeSession(it) }
            ?: flowOf(null)
    }
        .collectAsState(initial = null)
    // The game behind the Details body and the Details header actions. It is null both before the
    // first emission and after the game has gone, which the auto-pop effect below tells apart.
    val detailsGameNullable by remember(currentDetailsGameId) {
        currentDetailsGameId?.let { gamesRepository.observeById(it) }
            ?: flowOf(null)
    }
        .collectAsState(initial = null)
    // One scoring view model for the whole screen, reused across Score visits; the effect below
    // tells it which game to load.
    val scoringViewModel = remember { GameScoringViewModel(gamesRepository, gameScoringRepository) }
    // Runs when the Score id changes. When Score is left the id becomes null and nothing is
    // called, so the view model keeps the last game; gamesScoreContent shows nothing until the
    // loaded game's id matches the route.
    LaunchedEffect(currentScoreGameId) {
        currentScoreGameId?.let { scoringViewModel.load(it) }
    }
    // Read by the header's Undo and Reset actions and, through live, by the Score route body.
    val scoringSession by scoringViewModel.session.collectAsState()
    // Score-route UI state, hoisted above the NavHost because the header
    // actions read and change it as well as the Score screen body.
    var selectedPlayer by remember(currentScoreGameId) { mutableStateOf("me") }
    // Keyed on the Score id like the player and the tab, so opening another game starts without a
    // pending reset confirmation, and selectedPlayer starts again at "me".
    var confirmReset by remember(currentScoreGameId) { mutableStateOf(false) }
    // Keyed on the scored game so each opened game starts on the Score tab.
    var selectedScoreTab by remember(currentScoreGameId) {
        mutableStateOf(ScoreTrackerTab.SCORE)
    }
    // Photos and plan summaries of the Details game. Both fall back to empty lists when Details is
    // not on top.
    val detailsPhotos by remember(currentDetailsGameId) {
        currentDetailsGameId?.let { gamesRepository.observePhotoRefs(it) }
            ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val detailsPlans by remember(currentDetailsGameId) {
        currentDetailsGameId?.let { gamesRepository.observePlanSummaries(it) }
            ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // Tied to this screen's composition; the Details route launches plan loading in it, so that
    // work is cancelled if the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Auto-pop Details if the game disappears (deleted from elsewhere). The
    // loaded flag tells "not loaded yet" apart from "loaded, then gone".
    var detailsGameEverLoaded by remember(currentDetailsGameId) { mutableStateOf(false) }
    // Example: open Details for game 7. On the first pass the game is null and the flag is false,
    // so nothing happens. The flow then emits game 7 and the flag turns true. If game 7 is
    // deleted, the flow emits null, and because the flag is true the stack pops back to List. The
    // flag is keyed on the id, so opening another game starts it false again.
    LaunchedEffect(currentDetailsGameId, detailsGameNullable) {
        if (currentDetailsGameId == null) return@LaunchedEffect
        if (detailsGameNullable != null) {
            detailsGameEverLoaded = true
        } else if (detailsGameEverLoaded) {
            // Was once there, now gone — pop back to the list.
            navController.popBackStack<GamesRoute.List>(inclusive = false, saveState = false)
        }
    }

    // Whether the list groups games into per-system folders. collectAsState is called with no
    // initial value, which requires getGamesGroupBySystem to return a StateFlow.
    val settingsRepository = koinInject<SettingsRepository>()
    val groupGamesBySystem by settingsRepository
        .getGamesGroupBySystem()
        .collectAsState()

    // Set of collapsed folder keys for the Games list.
    var collapsedGameFolders by remember { mutableStateOf(emptySet<String>()) }

    // One-shot flag for the post-finish result editor handoff. Once the game
    // is observed as played, `editingGame` is set and `editFocusesResult` flips
    // on so the edit dialog opens focused on the result.
    var openResultAfterFinish by remember { mutableStateOf(false) }
    // Cleared together with editingGame on dismiss and on save, so later openings of the editor
    // are not focused on the result.
    var editFocusesResult by remember { mutableStateOf(false) }

    // Transient UI state for dialogs/menus that shouldn't survive a config change.
    var deletingGame by remember { mutableStateOf<GameVO?>(null) }
    // A non-null plan record shows the cached plan dialog, and a non-null game starts roster
    // loading for plan generation. The routes only write these flags, through the setters given to
    // gamesNavGraph.
    var viewingPlan by remember { mutableStateOf<GamePlanRecordVO?>(null) }
    var generatingPlanFor by remember { mutableStateOf<GameVO?>(null) }
    var showPlanProRequired by remember { mutableStateOf(false) }
    var showTagsProRequired by remember { mutableStateOf(false) }
    // Open state of the Details overflow menu, which the header draws.
    var detailsMenuOpen by remember { mutableStateOf(false) }
    // A read-only delegate over state that nothing here writes, so it stays LIST and only seeds
    // shownViewMode and the viewMode argument of gamesNavGraph.
    val viewMode by remember { mutableStateOf(GamesViewMode.LIST) }
    // The view the list starts in; the header's toggle switches it and the routes read it through `live`.
    var shownViewMode by remember { mutableStateOf(viewMode) }

    // A non-null value opens DesktopGameEditDialog. GameVO() opens it on a new game, a stored game
    // edits that game, and asRematch supplies a rematch draft.
    var editingGame by remember { mutableStateOf<GameVO?>(null) }

    // When the active game flips from unplayed → played following a Finish tap,
    // open the edit dialog targeted at the result section. Re-runs whenever the
    // opened game's status changes.
    LaunchedEffect(detailsGameNullable?.status) {
        // Reads the latest Details game when the effect runs; the status key only decides when it
        // runs.
        val game = detailsGameNullable
        // All three conditions must hold. For example, a Finish from the Details status control
        // sets the flag, finishGame stores the played status, and the flow re-emits with the new
        // status. This block then opens the editor once, because it clears the flag first.
        if (openResultAfterFinish && game != null && game.isPlayed()) {
            openResultAfterFinish = false
            editFocusesResult = true
            editingGame = game
        }
    }

    // Title shown in the platform top bar. Updates live when the user drills into
    // a Details / Score route.
    val topBarTitle = when (currentRoute) {
        // Details falls back to "Games" until its game has loaded, and again after the game has
        // gone.
        GamesRoute.List -> "Games"
        is GamesRoute.Details -> detailsGameNullable?.gameTitle() ?: "Games"
        is GamesRoute.Score -> "Score Tracker"
    }

    // The shared `DesktopWindowHeader` owns the title bar above the nav host.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The trailing lambda is the header's action content and has a RowScope receiver, which
        // DesktopHeaderActions needs. Each screenState argument passes a local value through a
        // read lambda, so the header sees the current value each time it recomposes; wrappers
        // built without a setter, such as the selected player, drop any writes.
        DesktopWindowHeader(
            title = topBarTitle,
        ) {
            // Each route's actions come from DesktopHeaderActions; the Score route adds its help and Redo.
            DesktopHeaderActions(
                canGoBack = showBackButton,
                navController = navController,
                currentRoute = currentRoute,
                viewModel = viewModel,
                scoringViewModel = scoringViewModel,
                scoreSelectedPlayerState = screenState<String?>({ selectedPlayer }),
                confirmScoreResetState = screenState({ confirmReset }, { confirmReset = it }),
                unscheduledGamesState = screenState({ unscheduledGames }),
                upcomingGamesState = screenState({ upcomingGames }),
                playedGamesState = screenState({ playedGames }),
                viewModeState = screenState({ shownViewMode }, { shownViewMode = it }),
                editingGameState = screenState({ editingGame }, { editingGame = it }),
                openResultAfterFinishState = screenState({ openResultAfterFinish }, { openResultAfterFinish = it }),
                detailsGameState = screenState({ detailsGameNullable }),
                detailsMenuExpandedState = screenState({ detailsMenuOpen }, { detailsMenuOpen = it }),
                scoreSessionState = screenState({ scoringSession }),
                deletingGameState = screenState({ deletingGame }, { deletingGame = it }),
            )
            // Only the Score route adds the help popover and Redo, and they follow the shared Undo
            // and Reset actions in the same row.
            when (currentRoute) {
                is GamesRoute.Score -> {
                    DesktopInfoPopoverIconButton(
                        screenName = "Score Tracker",
                        sections = scoreTrackerSections(),
                    )
                    // The Reset icon, drawn mirrored, stands for Redo, and the key becomes the
                    // button's test tag.
                    desktopHeaderCapsuleAction(navController, key = GAMES_ID_SCORE_REDO, label = "Redo", icon = DSIcons.Reset, flipHorizontally = true, tooltipPlacement = TooltipAnchorPosition.Below) {
                        scoringViewModel.redo()
                    }
                }
                else -> Unit
            }
        }
        // The graph is built once, so its routes read the screen's current values through this.
        val live = rememberUpdatedState(
            GamesNavValues(
                upcomingGames, playedGames, unscheduledGames, rosterMetas, groupGamesBySystem, photoCounts, planCounts,
                hasLoaded, collapsedGameFolders, detailsGameNullable, detailsPhotos, detailsPlans, session, selectedPlayer,
                selectedScoreTab, confirmReset, scoringSession, shownViewMode,
            ),
        )
        // Every transition is a plain fade. clipToBounds keeps route content from drawing outside
        // the host's bounds.
        NavHost(
            navController = navController,
            startDestination = GamesRoute.List,
            modifier = Modifier.fillMaxSize().clipToBounds(),
            enterTransition = { fadeIn() },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = { fadeOut() },
        ) {
        // Build-time values are passed alongside live. The routes read through live and the
        // setters, while the openResultAfterFinish wrapper reads the screen variable directly.
        gamesNavGraph(
            navController = navController,
            gamesPlatform = gamesPlatform,
            uselessKnowledgeHelper = uselessKnowledgeHelper,
            viewMode = viewMode,
            proSubscription = proSubscription,
            gamesRepository = gamesRepository,
            viewModel = viewModel,
            coroutineScope = coroutineScope,
            upcomingGames = upcomingGames,
            playedGames = playedGames,
            unscheduledGames = unscheduledGames,
            rosterMetas = rosterMetas,
            deletingGame = deletingGame,
            editingGame = editingGame,
            groupGamesBySystem = groupGamesBySystem,
            photoCounts = photoCounts,
            planCounts = planCounts,
            hasLoaded = hasLoaded,
            onOpenDataSettings = onOpenDataSettings,
            collapsedGameFolders = collapsedGameFolders,
            setCollapsedGameFolders = { collapsedGameFolders = it },
            setEditingGame = { editingGame = it },
            setViewingPlan = { viewingPlan = it },
            setDeletingGame = { deletingGame = it },
            setGeneratingPlanFor = { generatingPlanFor = it },
            setShowPlanProRequired = { showPlanProRequired = it },
            setShowTagsProRequired = { showTagsProRequired = it },
            detailsGameNullable = detailsGameNullable,
            detailsPhotos = detailsPhotos,
            detailsPlans = detailsPlans,
            session = session,
            onOpenRoster = onOpenRoster,
            scoringViewModel = scoringViewModel,
            selectedPlayer = selectedPlayer,
            setSelectedPlayer = { selectedPlayer = it },
            selectedScoreTab = selectedScoreTab,
            setSelectedScoreTab = { selectedScoreTab = it },
            confirmReset = confirmReset,
            setConfirmReset = { confirmReset = it },
            scoringSession = scoringSession,
            live = live,
            openResultAfterFinish = screenState({ openResultAfterFinish }, { openResultAfterFinish = it }),
        )

        }

    }

    // Edit dialog — opens when `editingGame` is non-null. When the post-finish
    // handoff fires, `editFocusesResult` is true so the dialog opens focused
    // on the result.
    editingGame?.let { game ->
        DesktopGameEditDialog(
            game = game,
            onDismiss = {
                editingGame = null
                editFocusesResult = false
            },
            onSave = { updated, pendingPhotos, deletePhotoIds ->
                viewModel.update(updated, pendingPhotos, deletePhotoIds)
                editingGame = null
                editFocusesResult = false
            },
            focusResult = editFocusesResult,
        )
    }

    // Plan generation overlay: loads the linked roster off the main thread and
    // then shows the plan dialog; without a linked roster or when loading
    // fails, an error dialog is shown instead.
    generatingPlanFor?.let { game ->
        var loadedForce by remember(game.id) { mutableStateOf<ForceInterface?>(null) }
        // Keyed on the game id, so generating a plan for another game starts without the previous
        // force or error.
        var loadError by remember(game.id) { mutableStateOf<String?>(null) }
        // Read straight from the game; unlike the Details roster button, this does not fall back
        // to resolveRosterPath.
        val rosterPath = game.rosterFilePath
        LaunchedEffect(game.id) {
            // With no linked path, the error is shown at once and nothing is loaded.
            if (rosterPath == null) {
                loadError = "Link a roster to generate a game plan for this game."
                return@LaunchedEffect
            }
            // Loading runs on the IO dispatcher. Any exception becomes loadError, with a fallback
            // text when it has no message, and leaves loadedForce null.
            loadedForce = withContext(Dispatchers.IO) {
                runCatching { loadRosterForce(rosterPath) }
                    .onFailure { loadError = it.message ?: "Could not load the linked roster." }
                    .getOrNull()
            }
        }
        // A local copy allows the smart cast. While loading, neither the force nor the error is
        // set, so nothing is drawn.
        val force = loadedForce
        // The path check repeats the null test so that rosterPath smart-casts for the dialog.
        if (force != null && rosterPath != null) {
            DesktopGamePlanDialog(
                force = force,
                rosterFilePath = rosterPath,
                onDismiss = { generatingPlanFor = null },
                gameId = game.id,
                opponentFaction = game.opponentFaction,
            )
        } else if (loadError != null) {
            // Surface the failure rather than silently dropping the dialog.
            AlertDialog(
                onDismissRequest = { generatingPlanFor = null },
                confirmButton = {
                    TextButton(onClick = { generatingPlanFor = null }) { Text("OK") }
                },
                title = { Text("Game plan") },
                text = { Text(loadError.orEmpty()) },
            )
        }
    }

    // Shown when the Details route asks to generate a plan without Pro.
    if (showPlanProRequired) {
        AlertDialog(
            onDismissRequest = { showPlanProRequired = false },
            confirmButton = {
                TextButton(onClick = { showPlanProRequired = false }) { Text("OK") }
            },
            title = { Text("Pro required") },
            text = { Text("Game plans require Pro.") },
        )
    }

    // Shown when the Details tag picker asks for Pro; that callback is only passed while not
    // subscribed.
    if (showTagsProRequired) {
        AlertDialog(
            onDismissRequest = { showTagsProRequired = false },
            confirmButton = {
                TextButton(onClick = { showTagsProRequired = false }) { Text("OK") }
            },
            title = { Text("Pro required") },
            text = { Text("Tags require Pro.") },
        )
    }

    // The record arrives through the viewingPlan setter, which the Details route's plan opener
    // receives.
    viewingPlan?.let { plan ->
        DesktopCachedGamePlanDialog(
            record = plan,
            onDismiss = { viewingPlan = null },
        )
    }

    // Confirms deletes started from the header overflow menu or a list row. The Details body's own
    // onDelete deletes without this dialog.
    deletingGame?.let { game ->
        AlertDialog(
            onDismissRequest = { deletingGame = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.delete(game)
                        deletingGame = null
                    },
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { deletingGame = null }) { Text("Cancel") }
            },
            title = { Text("Delete game") },
            text = { Text("Delete this game?") },
        )
    }
}

/**
 * Tooltip wrapper for header buttons, placed by the default position provider.
 */
@Composable
private fun GamesTooltip(text: String, content: @Composable () -> Unit) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(text) } },
        state = rememberTooltipState(),
        content = content
    )
}

/**
 * Returns the game's [GameVO.gameSystem] stamp, or "unknown" when it is
 * null or blank.
 */
internal fun gameSystemParam(game: GameVO): String = game.gameSystem?.takeIf { it.isNotBlank() } ?: "unknown"

/**
 * Resolve the concrete on-disk path for a game's roster. Prefers
 * [GameVO.rosterFilePath] when present and the file still exists; otherwise
 * matches [GameVO.rosterFileName] against the leaf names in the meta list.
 * Returns null when neither yields a path.
 */
private fun resolveRosterPath(game: GameVO, rosterMetas: List<RosterMetaVO>): String? {
    // The stored path wins only if the file still exists on disk; a moved or removed file falls
    // through to name matching.
    game.rosterFilePath?.takeIf { File(it).exists() }?.let { return it }
    // With no stored file name either, no path can be resolved.
    val fileName = game.rosterFileName ?: return null
    // Returns the full path of the first meta whose RosterPaths.leafName equals rosterFileName. If
    // several metas share that leaf name, the first in list order wins.
    return rosterMetas.firstOrNull { RosterPaths.leafName(it.filePath) == fileName }?.filePath
}

/**
 * Named aliases for value on the screen's MutableState holders, so that code using a holder reads
 * as the flag it carries.
 */
private var MutableState<GamePlanRecordVO?>.viewingPlan: GamePlanRecordVO?
    get() = value
    set(vo) {
        value = vo
    }


private var MutableState<GameVO?>.generatingPlanFor: GameVO?
    get() = value
    set(vo) {
        value = vo
    }


private var MutableState<Boolean>.showPlanProRequired: Boolean
    get() = value
    set(value) {
        this.value = value
    }


private var MutableState<Boolean>.showTagsProRequired: Boolean
    get() = value
    set(value) {
        this.value = value
    }


private var MutableState<Boolean>.detailsMenuExpanded: Boolean
    get() = value
    set(value) {
        this.value = value
    }


/**
 * DesktopGamesViewToggle reads and writes the view mode through this alias.
 */
private var MutableState<GamesViewMode>.viewMode: GamesViewMode
    get() = value
    set(value) {
        this.value = value
    }


private val onDateClick: (String) -> Unit = { }

/**
 * Toggles between LIST and CALENDAR and logs the new mode lowercased; for example, switching away
 * from LIST logs "calendar".
 */
@Composable
private fun DesktopGamesViewToggle(toggleLabel: String, viewModeState: MutableState<GamesViewMode>) {
    IconButton(
        onClick = {
            val newMode = if (viewModeState.viewMode == GamesViewMode.LIST) GamesViewMode.CALENDAR else GamesViewMode.LIST
            viewModeState.viewMode = newMode
            desktopLogEvent(
                GamesAnalytics.viewModeChanged,
                mapOf(GamesAnalytics.paramMode to newMode.name.lowercase())
            )
        },
        enabled = true,
        modifier = Modifier.size(desktopHeaderIconButtonSize)
    ) {
        // The icon shows the mode a click switches to: a calendar while in LIST, a list otherwise.
        Icon(
            painter = painterResource(
                if (viewModeState.viewMode == GamesViewMode.LIST) Res.drawable.symbol_calendar_today_24
                else Res.drawable.symbol_list_24
            ),
            contentDescription = toggleLabel,
            modifier = Modifier.size(desktopHeaderIconSize),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Header button that opens the edit dialog on a blank GameVO().
 */
@Composable
private fun DesktopAddGameButton(
    editingGame: MutableState<GameVO?>
) {
    IconButton(
        // Start editing a blank game
        onClick = { editingGame.value = GameVO() },
        modifier = Modifier.size(desktopHeaderIconButtonSize),
        content = {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = stringResource(Res.string.add_game_button),
                modifier = Modifier.size(desktopHeaderIconSize),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    )
}

/** Handles "Finish Game": logs the event and marks the game finished. */
private fun finishGameAction(
    game: GameVO,
    viewModel: GamesListViewModel,
    openResultAfterFinish: MutableState<Boolean>
) {
    // Flag that the result dialog should open once the game is finished.
    openResultAfterFinish.value = true
    // The outcome is logged as it stands before the game is finished.
    desktopLogEvent(
        "game_finished",
        mapOf(
            "game_system" to gameSystemParam(game),
            "outcome" to game.outcome
        )
    )
    // The finish time is the current wall-clock time in epoch milliseconds.
    viewModel.finishGame(game.id, System.currentTimeMillis())
}

/** Handles "Edit Game" by selecting the game for editing. */
private fun editGameAction(
    game: GameVO,
    editingGame: MutableState<GameVO?>
) {
    editingGame.value = game
}

/** Handles "Delete Game" by selecting the game for deletion. */
private fun deleteGameAction(
    game: GameVO,
    deletingGame: MutableState<GameVO?>
) {
    // A non-null deletingGame shows the screen's confirmation dialog; nothing is deleted here.
    deletingGame.value = game
}

/**
 * Alternate view toggle using Material icons. The exhaustive when maps each mode to the other, and
 * the label is set on the button's semantics while the icon has none, so the label is announced
 * once.
 */
@Composable
private fun viewModeToggleContent(
    viewModeState: MutableState<GamesViewMode>,
    toggleLabel: String
) {
    val viewMode by viewModeState
    IconButton(
        onClick = {
            viewModeState.value = when (viewMode) {
                GamesViewMode.LIST -> GamesViewMode.CALENDAR
                GamesViewMode.CALENDAR -> GamesViewMode.LIST
            }
        },
        modifier = Modifier
            .size(desktopHeaderIconButtonSize)
            .semantics {
                contentDescription = toggleLabel
            },
        content = {
            Icon(
                imageVector = when (viewMode) {
                    GamesViewMode.LIST -> Icons.Filled.CalendarMonth
                    GamesViewMode.CALENDAR -> Icons.AutoMirrored.Filled.FormatListBulleted
                },
                contentDescription = null,
                modifier = Modifier.size(desktopHeaderIconSize),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    )
}

/**
 * New Game button whose icon changes from outlined to filled on hover.
 */
@Composable
private fun newGameContent(editingGameState: MutableState<GameVO?>) {
    // The interaction source is remembered so the hover state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val isNewGameHovered by interactionSource.collectIsHoveredAsState()
    IconButton(
        onClick = {
            editingGameState.value = emptyGame()
        },
        modifier = Modifier
            .size(desktopHeaderIconButtonSize)
            .hoverable(interactionSource = interactionSource),
        content = {
            Icon(
                imageVector = if (isNewGameHovered) {
                    Icons.Filled.AddCircle
                } else {
                    Icons.Outlined.AddCircleOutline
                },
                contentDescription = null,
                modifier = Modifier.size(desktopHeaderIconSize),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    )
}

/**
 * Header actions for the current route, drawn into the header row. Every piece of state arrives as
 * a holder: reading it here ties recomposition to the screen's values, and writes go back to the
 * screen through the holders' setters.
 */
@Composable
private fun RowScope.DesktopHeaderActions(
    canGoBack: Boolean,
    navController: NavHostController,
    currentRoute: GamesRoute,
    viewModel: GamesListViewModel,
    scoringViewModel: GameScoringViewModel,
    scoreSelectedPlayerState: MutableState<String?>,
    confirmScoreResetState: MutableState<Boolean>,
    unscheduledGamesState: State<List<GameVO>>,
    upcomingGamesState: State<List<GameVO>>,
    playedGamesState: State<List<GameVO>>,
    viewModeState: MutableState<GamesViewMode>,
    editingGameState: MutableState<GameVO?>,
    openResultAfterFinishState: MutableState<Boolean>,
    detailsGameState: State<GameVO?>,
    detailsMenuExpandedState: MutableState<Boolean>,
    scoreSessionState: State<ScoringSession?>,
    deletingGameState: MutableState<GameVO?>
) {
    val unscheduledGames by unscheduledGamesState
    val upcomingGames by upcomingGamesState
    val playedGames by playedGamesState
    val viewMode by viewModeState
    val detailsGame by detailsGameState
    val detailsMenuExpanded by detailsMenuExpandedState
    val scoreSession by scoreSessionState
    val scoreSelectedPlayer by scoreSelectedPlayerState

    // Shown off the List route; it pops one entry, for example from Score back to Details.
    if (canGoBack) {
        // The negative offset pulls the arrow toward the header's leading edge.
        IconButton(
            onClick = { navController.popBackStack() },
            modifier = Modifier.offset(x = (-12).dp),
            content = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back"
                )
            }
        )
    }

    // The beta tag appears on the List route only.
    if (currentRoute == GamesRoute.List) {
        BetaTag(fontSize = 10.sp, horizontalPadding = 6, verticalPadding = 2)
    }
    // Takes up the free width, so the route actions that follow sit at the trailing end.
    Spacer(Modifier.weight(1f))

    when (currentRoute) {
        GamesRoute.List -> {
            // The view toggle shows only once at least one of the three lists has a game, while
            // New Game shows on List in every case.
            if (unscheduledGames.isNotEmpty() ||
                upcomingGames.isNotEmpty() ||
                playedGames.isNotEmpty()
            ) {
                // The label names the view a click switches to.
                val toggleLabel = if (viewMode == GamesViewMode.LIST) {
                    "Calendar view"
                } else {
                    "List view"
                }
                GamesTooltip(
                    text = toggleLabel,
                    content = {
                        DesktopGamesViewToggle(toggleLabel, viewModeState)
                    }
                )
            }
            GamesTooltip(
                text = "New Game",
                content = {
                    newGameContent(editingGameState)
                }
            )
        }

        is GamesRoute.Details -> {
            // Until the game has loaded, return leaves this composable early, so the Details
            // header shows only the back button.
            val game = detailsGame ?: return
            // The status string from the database decides the main action: PLANNED starts the game
            // and opens the tracker, PLAYING only opens the tracker, and PLAYED gets no main
            // action.
            when (GameStatus.fromDb(game.status)) {
                GameStatus.PLANNED -> {
                    // Logs the start, starts the game at the current time, then navigates;
                    // openScoringForGame also raises openResultAfterFinish.
                    Button(
                        onClick = {
                            desktopLogEvent(
                                name = "game_started",
                                params = mapOf("game_system" to gameSystemParam(game))
                            )
                            viewModel.startGame(
                                gameId = game.id,
                                startedAtMillis = System.currentTimeMillis()
                            )
                            openScoringForGame(game, viewModel, openResultAfterFinishState, navController)
                        },
                        content = {
                            Text("Start Game")
                        }
                    )
                }

                // Reopens the tracker for a game already in play, without starting it again.
                GameStatus.PLAYING -> {
                    Button(
                        onClick = {
                            openScoringForGame(
                                game = game,
                                viewModel = viewModel,
                                openResultAfterFinishState = openResultAfterFinishState,
                                navController = navController,
                            )
                        },
                        content = {
                            Text("Go To Score Tracker")
                        }
                    )
                }

                GameStatus.PLAYED -> Unit
            }

            // Calendar export is offered only when DesktopPlatform.isMac() is true and
            // toCalendarDraft yields a draft.
            game.toCalendarDraft()?.let { calendarDraft ->
                if (DesktopPlatform.isMac()) {
                    TextButton(
                        onClick = {
                            desktopLogEvent(name = "game_calendar_event_created")
                            openInCalendar(calendarDraft)
                        },
                        content = {
                            Text("Add to Calendar")
                        }
                    )
                }
            }


            // Edits the stored game itself, not a rematch.
            TextButton(
                onClick = { editingGameState.value = game },
                content = {
                    Text("Edit")
                }
            )
            // The Box anchors the overflow menu to its icon button.
            Box {
                IconButton(
                    onClick = { detailsMenuExpandedState.value = true },
                    modifier = Modifier.size(desktopHeaderIconButtonSize),
                    content = {
                        Icon(
                            imageVector = Icons.Outlined.MoreVert,
                            contentDescription = "Game options",
                            modifier = Modifier.size(desktopHeaderIconSize),
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                )
                // Rematch puts a fresh draft from asRematch into the editor, delete goes through
                // the confirmation dialog, and share goes straight to the view model.
                SharedGameActionsMenu(
                    game = game,
                    expanded = detailsMenuExpanded,
                    onDismiss = { detailsMenuExpandedState.value = false },
                    onRematch = {
                        desktopLogEvent(
                            name = "game_rematch_created",
                            params = mapOf("game_system" to gameSystemParam(game))
                        )
                        editingGameState.value = game.asRematch(
                            nowMillis = System.currentTimeMillis()
                        )
                    },
                    onOpenCalendar = {
                        game.toCalendarDraft()?.let { calendarDraft ->
                            desktopLogEvent(name = "game_calendar_event_created")
                            // The menu's calendar entry exports only when a draft exists and,
                            // unlike the header button, is not limited by platform here.
                            openInCalendar(calendarDraft)
                        }
                    },
                    onDelete = { deletingGameState.value = game },
                    onShare = { viewModel.share(game) },
                )
            }
        }

        is GamesRoute.Score -> {
            // Without a session there are no Undo or Reset actions.
            val session = scoreSession ?: return
            // Undo applies to the selected player. Reset only raises the confirmation flag, which
            // the Score body reads through live.
            SharedScoreTrackerNavActions(
                session = session,
                selectedPlayerId = scoreSelectedPlayer,
                onUndo = { scoringViewModel.undo(scoreSelectedPlayer) },
                onReset = { confirmScoreResetState.value = true },
                buttonSize = desktopHeaderIconButtonSize,
                iconSize = desktopHeaderIconSize
            )
        }
    }
}

/**
 * Horizontal slide over 220 ms combined with a fade. The offset lambda receives the full width, so
 * the content enters from one full width to the right.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.enterFromRight(): EnterTransition {
    return slideInHorizontally(tween(220)) { it } + fadeIn(tween(220))
}
private fun AnimatedContentTransitionScope<NavBackStackEntry>.exitToLeft(): ExitTransition {
    return slideOutHorizontally(tween(220)) { -it } + fadeOut(tween(220))
}
/**
 * Mirror of enterFromRight: enters from one full width to the left, with the same 220 ms timing.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.enterFromLeft(): EnterTransition {
    return slideInHorizontally(tween(220)) { -it } + fadeIn(tween(220))
}
private fun AnimatedContentTransitionScope<NavBackStackEntry>.exitToRight(): ExitTransition {
    return slideOutHorizontally(tween(220)) { it } + fadeOut(tween(220))
}

/**
 * The Games route content: the shared calendar view in calendar mode, otherwise the shared
 * games list with its row actions, the "By System" folder grouping and the folder
 * collapse/expand toggle.
 */
@Composable
private fun gamesRouteContent(
    navController: NavHostController,
    platform: DesktopGamesPlatform,
    uselessKnowledgeHelper: UselessKnowledgeHelper,
    proSubscription: ProSubscription,
    viewModeState: MutableState<GamesViewMode>,
    upcomingGamesState: State<List<GameVO>>,
    playedGamesState: State<List<GameVO>>,
    unscheduledGamesState: State<List<GameVO>>,
    rosterMetasState: State<List<RosterMetaVO>>,
    deletingGameState: MutableState<GameVO?>,
    editingGameState: MutableState<GameVO?>,
    hasLoadedState: State<Boolean>,
    photoCountsState: State<List<GameEntityCount>>,
    planCountsState: State<List<GameEntityCount>>,
    groupGamesBySystemState: State<Boolean>,
    collapsedGameFoldersState: MutableState<Set<String>>,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val viewMode by viewModeState
    val upcomingGames by upcomingGamesState
    val playedGames by playedGamesState
    val unscheduledGames by unscheduledGamesState
    val rosterMetas by rosterMetasState
    var deletingGame by deletingGameState
    var editingGame by editingGameState
    val hasLoaded by hasLoadedState
    val photoCounts by photoCountsState
    val planCounts by planCountsState
    val groupGamesBySystem by groupGamesBySystemState
    var collapsedGameFolders by collapsedGameFoldersState

    // CALENDAR shows upcoming and played games only, so unscheduled games appear only in the list
    // view.
    when (viewMode) {
        GamesViewMode.CALENDAR -> {
            SharedGameCalendarView(
                upcomingGames = upcomingGames,
                playedGames = playedGames,
                onRowTap = { game -> navController.navigate(GamesRoute.Details(game.id)) },
            )
        }

        else -> {
            // Row actions go to the screen: open pushes Details, delete asks for confirmation, the
            // edit action opens a rematch draft, and calendar exports when a draft exists. The
            // folder toggle adds or removes the system key, so toggling "X" on an empty set gives
            // {"X"} and toggling it again gives an empty set.
            SharedGamesListContent(
                unscheduledGames = unscheduledGames,
                upcomingGames = upcomingGames,
                playedGames = playedGames,
                rosterMetas = rosterMetas,
                platform = platform,
                rowActions = GameRowActions(
                    onOpen = { game -> navController.navigate(GamesRoute.Details(game.id)) },
                    onDelete = { game -> deletingGame = game },
                    onEdit = { game ->
                        // Rematch: open the editor with the rematch of this game.
                        desktopLogEvent("game_rematch_created", mapOf("game_system" to gameSystemParam(game)))
                        editingGame = game.asRematch(System.currentTimeMillis())
                    },
                    onCalendar = { game ->
                        val draft = game.toCalendarDraft()
                        if (draft != null) {
                            // Logged only when a draft exists, just before the calendar opens.
                            desktopLogEvent("game_calendar_event_created")
                            openInCalendar(draft)
                        }
                    },
                ),
                onNewGameClick = { editingGame = GameVO() },
                hasLoaded = hasLoaded,
                photoCounts = photoCounts,
                planCounts = planCounts,
                groupBySystem = groupGamesBySystem,
                collapsedFolders = collapsedGameFolders,
                onToggleFolder = { system ->
                    collapsedGameFolders = if (collapsedGameFolders.contains(system)) collapsedGameFolders - system
                    else collapsedGameFolders + system
                },
                uselessKnowledgeHelper = uselessKnowledgeHelper,
                proUnlocked = proSubscription.subscribed,
            )
        }
    }
}

// Handlers for single user actions on the desktop games screen: editing, tagging,
// saving notes, plan viewing, photo handling and tab selection. Most of them also
// log the matching analytics event.
internal fun onEditGame(game: GameVO, editingGame: MutableState<GameVO?>) {
    // A non-null editingGame opens the edit dialog.
    setEditingGame(editingGame, game)
}

internal fun saveGameWithEmojiTag(
    game: GameVO,
    viewModel: GamesListViewModel,
    tag: String?,
) {
    // stripTag removes any existing tag from the notes, and compose joins the given tag, which may
    // be null, with that body.
    val tagged = game.copy(notes = EmojiTags.compose(tag, EmojiTags.stripTag(game.notes)))
    // A null tag is logged as "none".
    desktopLogEvent(GamesAnalytics.emojiTagSet, mapOf(GamesAnalytics.paramTag to (tag ?: "none")))
    viewModel.saveGame(tagged)
}

internal fun saveGameNotes(
    game: GameVO,
    viewModel: GamesListViewModel,
    body: String,
) {
    // Keep the game's existing tag and replace its body.
    val tag = EmojiTags.extractTag(game.notes)
    // The body is replaced while the tag read from the current notes is carried over.
    val saved = game.copy(notes = EmojiTags.compose(tag, body))
    desktopLogEvent(GamesAnalytics.notesSaved)
    viewModel.saveGame(saved)
}

/**
 * Logs the view first, then loads the full record in the given scope, handing loadViewingPlan the
 * viewingPlan holder.
 */
internal fun onPlanSelected(
    scope: CoroutineScope,
    gamesRepository: GamesRepository,
    viewingPlan: MutableState<GamePlanRecordVO?>,
    summary: GamePlanSummary,
) {
    desktopLogEvent(
        "game_plan_viewed",
        mapOf("game_system" to summary.gameSystem),
    )
    // Launched so the click handler returns at once; the work is cancelled with the screen's
    // scope.
    scope.launch {
        loadViewingPlan(gamesRepository, summary, viewingPlan)
    }
}

internal fun deletePlan(viewModel: GamesListViewModel, planId: Long) {
    viewModel.deletePlan(planId)
}

/**
 * Logs the addition before handing the raw bytes and the game id to the view model.
 */
internal fun addPhoto(
    viewModel: GamesListViewModel,
    game: GameVO,
    bytes: ByteArray,
) {
    desktopLogEvent(GamesAnalytics.photoAdded)
    viewModel.addPhoto(game.id, bytes)
}

internal fun setPhotoTags(
    viewModel: GamesListViewModel,
    photoId: Long,
    tagIds: List<String>,
) {
    viewModel.setPhotoTags(photoId, tagIds)
    // Stores the tags first, then logs their count with the source "details"; for example, three
    // ids log "3".
    desktopLogEvent(
        GamesAnalytics.photoTagsSet,
        mapOf(
            GamesAnalytics.paramTagCount to tagIds.size.toString(),
            GamesAnalytics.paramSource to "details",
        ),
    )
}

internal fun logEvent(name: String) {
    desktopLogEvent(name)
}

/**
 * Only logs where a photo was saved; it writes nothing itself.
 */
internal fun savePhoto(destination: String) {
    desktopLogEvent(
        GamesAnalytics.photoSaved,
        mapOf(GamesAnalytics.paramDestination to destination),
    )
}

internal fun deletePhoto(
    viewModel: GamesListViewModel,
    photoId: Long,
) {
    viewModel.deletePhoto(photoId)
}

/**
 * The tab's enum name is lowercased for the analytics parameter.
 */
internal fun logTabSelected(tab: GameDetailsTab) {
    desktopLogEvent(
        GamesAnalytics.tabSelected,
        mapOf(GamesAnalytics.paramTab to tab.name.lowercase()),
    )
}

/**
 * Content of the score route: shows the shared score tracker for the routed game once it is
 * loaded, and wires its actions to the desktop analytics and the screen's state.
 */
@Composable
private fun gamesScoreContent(
    scoringViewModel: GameScoringViewModel,
    scoreSelectedPlayer: MutableState<String>,
    scoreSelectedTab: MutableState<ScoreTrackerTab>,
    confirmScoreReset: MutableState<Boolean>,
    scoreSession: State<ScoringSession?>,
    contentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Decodes the game id the Score route was opened for.
    val route = entry.toRoute<GamesRoute.Score>()
    val game by scoringViewModel.game.collectAsState()
    val results by scoringViewModel.results.collectAsState()
    val rulesets by scoringViewModel.rulesets.collectAsState()
    val hasLoaded by scoringViewModel.hasLoaded.collectAsState()
    val editedSinceLoad by scoringViewModel.editedSinceLoad.collectAsState()
    // The view model can still hold the game from an earlier visit, so the content shows an empty
    // full-size box until the loaded id matches the route.
    val loadedGame = game?.takeIf { it.id == route.gameId }
    if (loadedGame == null) {
        Box(Modifier.fillMaxSize())
        return
    }
    // Set only when the game was edited since loading and is not in progress.
    val isEditable = editedSinceLoad &&
        GameStatus.fromDb(loadedGame.status) != GameStatus.PLAYING
    // These plain reads of the holders make the body recompose when the screen's values change.
    val confirmReset = confirmScoreReset.value
    val currentSession = scoreSession.value
    // Compared with true, so any other value counts as not loaded.
    val hasLoadedTracker = hasLoaded == true
    // Remembered per view model and game id, so the analytics callbacks keep the loadedGame seen
    // for that id. onScoreRecorded still reads the session holder at call time to get the ruleset.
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
                    // Mode "reset" is logged as a reset with no parameters; any other mode is
                    // logged as a scoring start with the system and the mode.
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
    // The body gets the screen's player, tab and reset flag and writes changes back through the
    // holders, so the header's Undo and Reset act on the same player and flag.
    SharedScoreTrackerContent(
        game = loadedGame,
        session = currentSession,
        results = results,
        rulesets = rulesets,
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

/**
 * Delete confirm button: it logs, deletes by id at once and closes the dialog. Its click lambda is
 * remembered per view model and game.
 */
@Composable
private fun deleteGameButton(
    viewModel: GamesListViewModel,
    game: GameVO,
    setDeletingGame: MutableState<GameVO?>,
) {
    TextButton(
        onClick = remember(viewModel, game) { {
            desktopLogEvent("game_deleted")
            viewModel.deleteGame(game.id)
            setDeletingGame.value = null
        } },
    ) { deleteGameConfirmLabel() }
}

/**
 * Registers the three destinations. Each one passes its AnimatedContentScope and back stack entry
 * down, so the content can decode its own route arguments.
 */
private fun NavGraphBuilder.gamesRoutes(
    navController: NavHostController,
    platform: DesktopGamesPlatform,
    uselessKnowledgeHelper: UselessKnowledgeHelper,
    proSubscription: ProSubscription,
    viewModel: GamesListViewModel,
    viewingPlan: MutableState<GamePlanRecordVO?>,
    generatingPlanFor: MutableState<GameVO?>,
    showPlanProRequired: MutableState<Boolean>,
    showTagsProRequired: MutableState<Boolean>,
    editingGame: MutableState<GameVO?>,
    deletingGame: MutableState<GameVO?>,
    viewMode: MutableState<GamesViewMode>,
    upcomingGames: State<List<GameVO>>,
    playedGames: State<List<GameVO>>,
    unscheduledGames: State<List<GameVO>>,
    rosterMetas: State<List<RosterMetaVO>>,
    photoCounts: State<List<GameEntityCount>>,
    planCounts: State<List<GameEntityCount>>,
    detailsGame: State<GameVO?>,
    detailsPhotos: State<List<GamePhotoRef>>,
    detailsPlans: State<List<GamePlanSummary>>,
    detailsSession: State<ScoringSession?>,
    scoreSession: State<ScoringSession?>,
    hasLoaded: State<Boolean>,
    gamesRepository: GamesRepository,
    scope: CoroutineScope,
    onOpenDataSettings: () -> Unit,
    onOpenRoster: (String) -> Unit,
    scoringViewModel: GameScoringViewModel,
    scoreSelectedPlayer: MutableState<String>,
    scoreSelectedTab: MutableState<ScoreTrackerTab>,
    confirmScoreReset: MutableState<Boolean>,
    groupGamesBySystem: State<Boolean>,
    collapsedGameFolders: MutableState<Set<String>>,
    openResultAfterFinish: MutableState<Boolean>,
) {
    // List screen
    composable<GamesRoute.List> {
        // Forwards every holder unchanged; the list reads them on use, so it follows the screen's
        // current values.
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
            openResultAfterFinish = openResultAfterFinish,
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
 * Save handler for the editor. Id 0 logs game_created with the status, and any other id logs
 * game_updated. The game, the new photo bytes and the ids of photos to delete then go to the view
 * model, and both editor flags are cleared.
 */
private fun onSave(
    viewModel: GamesListViewModel,
    editingGame: MutableState<GameVO?>,
    editFocusesResult: MutableState<Boolean>,
    saved: GameVO,
    newMedia: List<ByteArray>,
    deleted: List<Long>,
) {
    // A game that has not been stored yet still has id 0.
    if (saved.id == 0L) {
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
    // Saving comes after the log call, and the flags are cleared after saving, which closes the
    // dialog.
    viewModel.saveGame(saved, newMedia, deleted)
    editingGame.value = null
    editFocusesResult.value = false
}

/**
 * Each of these dismiss lambdas is remembered without keys, so it keeps the holder from its first
 * composition.
 */
@Composable
private fun generatePlanDismissButton(generatingPlanFor: MutableState<GameVO?>) =
    TextButton(onClick = remember { { generatingPlanFor.value = null } }) {
        generatePlanDismissLabel()
    }

/**
 * Requires a non-null loadError; a null value throws from the !! operator.
 */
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

/**
 * Tooltip body written as a TooltipScope extension so it can call PlainTooltip.
 */
@Composable
private fun TooltipScope.GamesTooltipPopup(text: String) {
    PlainTooltip { GamesTooltipText(text) }
}

@Composable
private fun GamesTooltipText(text: String) {
    Text(text)
}

/**
 * Clears deletingGame, which closes the confirmation without deleting anything.
 */
@Composable
private fun CancelDeleteButton(
    deletingGame: MutableState<GameVO?>,
) {
    TextButton(onClick = { deletingGame.value = null }) {
        Text("No")
    }
}

// Game details destination: shows the details content once the loaded game matches
// the route's game id, otherwise an empty box fills the screen.
@Composable
private fun gamesDetailsContent(
    gamesRepository: GamesRepository,
    proSubscription: ProSubscription,
    viewModel: GamesListViewModel,
    onOpenDataSettings: () -> Unit,
    scope: CoroutineScope,
    navController: NavHostController,
    platform: DesktopGamesPlatform,
    detailsGame: State<GameVO?>,
    detailsPhotos: State<List<GamePhotoRef>>,
    detailsPlans: State<List<GamePlanSummary>>,
    rosterMetas: State<List<RosterMetaVO>>,
    detailsSession: State<ScoringSession?>,
    onOpenRoster: (String) -> Unit,
    showTagsProRequired: MutableState<Boolean>,
    editingGame: MutableState<GameVO?>,
    viewingPlan: MutableState<GamePlanRecordVO?>,
    generatingPlanFor: MutableState<GameVO?>,
    showPlanProRequired: MutableState<Boolean>,
    openResultAfterFinish: MutableState<Boolean>,
    contentScope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // The route's id is compared below with the screen's Details game.
    val route = entry.toRoute<GamesRoute.Details>()
    val game = detailsGame.value
    // Calls logGameDetailsViewed whenever the game's id or status changes, so a change from null
    // to loaded and each later status change are each logged.
    LaunchedEffect(game?.id, game?.status) { logGameDetailsViewed(game) }
    // The screen's Details game can lag behind a route change, so the content appears only for the
    // routed game.
    if (game != null && game.id == route.gameId) {
        // Each action feeds the screen's holders or the view model, and canEdit is fixed to true.
        // The roster action is null when resolveRosterPath finds no path.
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
                        // The tap is logged together with the Pro state before that state is
                        // checked.
                        desktopLogEvent(GamesAnalytics.planGenerateTapped, mapOf(
                            GamesAnalytics.paramGameSystem to gameSystemParam(game),
                            GamesAnalytics.paramPro to proSubscription.subscribed.toString(),
                        ))
                        // With Pro, the screen's plan overlay starts loading the roster; without
                        // it, the Pro-required alert shows.
                        if (proSubscription.subscribed) generatingPlanFor.value = game
                        else showPlanProRequired.value = true
                    }
                },
                onDelete = { deleteGame(viewModel, it) },
                onAddPhoto = { bytes -> addGamePhoto(viewModel, game, bytes) },
                onUpdatePhotos = { id, photos -> updateGamePhotos(viewModel, id, photos) },
                onRegisterRefresh = { onRegister -> refreshGameDetails(game, gamesRepository, onRegister) },
                onRequestTagsPro = if (proSubscription.subscribed) null else remember { { showTagsProRequired.value = true } },
                onUpdateStatus = { status -> updateGameStatus(game, viewModel, status, openResultAfterFinish) },
                onUpdateRegion = { region -> updateGameRegion(game, viewModel, region) },
                onDeletePlan = { planId -> deleteGamePlan(viewModel, planId) },
                planStaleness = { summary -> planStalenessFor(summary, game, gamesRepository) },
                onOpenScoreTracker = remember(game, navController) {
                    {
                        // The entry value "details" distinguishes this open from the header's
                        // "header" entry.
                        desktopLogEvent(GamesAnalytics.scoreTrackerOpened, mapOf(GamesAnalytics.paramGameSystem to gameSystemParam(game), GamesAnalytics.paramEntry to "details"))
                        navController.navigate(GamesRoute.Score(gameId = game.id))
                    }
                },
            ),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
        )
    } else {
        // When the game is missing or belongs to another route, an empty full-size box holds the
        // space.
        Box(Modifier.fillMaxSize())
    }
}

/** Stable test-tag ids of the games header actions. */
const val GAMES_ID_NEW_GAME = "games.newGame"
const val GAMES_ID_DETAILS_OVERFLOW = "games.details.overflow"
const val GAMES_ID_DETAILS_OVERFLOW_SHARE = "games.details.overflow.share"
const val GAMES_ID_DETAILS_OVERFLOW_DELETE = "games.details.overflow.delete"
const val GAMES_ID_SCORE_RESET = "games.score.reset"
const val GAMES_ID_SCORE_REDO = "games.score.redo"
const val GAMES_ID_SCORE_UNDO = "games.score.undo"

/** The few type and icon tokens the games header uses. */
internal object DS {
    /**
     * A 12 sp text style in the default font family and normal weight.
     */
    object Text {
        val bodySmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 12.sp)
    }
}

internal object DSIcons {
    val Plus = Icons.Default.Add
    val MoreVertical = Icons.Outlined.MoreVert
    val Reset = Icons.Default.Refresh
    val Undo = Icons.AutoMirrored.Filled.Undo
}

/** Tags [id] for UI tests; the ids are unique across the games routes of [navController]. */
@Suppress("UNUSED_PARAMETER")
internal fun Modifier.desktopTestTagId(navController: NavHostController, id: String): Modifier = testTag(id)

/** A capsule icon button of the header, with [label] as its tooltip. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RowScope.desktopHeaderCapsuleAction(
    navController: NavHostController,
    key: String,
    label: String,
    icon: ImageVector,
    tint: Color = MaterialTheme.colorScheme.primary,
    flipHorizontally: Boolean = false,
    tooltipPlacement: TooltipAnchorPosition = TooltipAnchorPosition.Below,
    onClick: () -> Unit,
) {
    // The tooltip is placed at tooltipPlacement relative to the capsule.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(tooltipPlacement),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        // A Surface with onClick makes the whole capsule clickable. Its height matches the header
        // icon buttons, and the key becomes its test tag.
        Surface(
            onClick = onClick,
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.height(desktopHeaderIconButtonSize).desktopTestTagId(navController, key),
        ) {
            // Horizontal padding stretches the circle shape into a capsule, and scaleX = -1
            // mirrors the icon when flipHorizontally is set.
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = tint,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp).size(desktopHeaderIconSize)
                    .graphicsLayer { if (flipHorizontally) scaleX = -1f },
            )
        }
    }
}

/** An info button that opens a popover of [sections] (heading to text) about [screenName]. */
@Composable
internal fun DesktopInfoPopoverIconButton(screenName: String, sections: List<Pair<String, String>>) {
    // The open state is local to this button.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.size(desktopHeaderIconButtonSize)) {
            Icon(Icons.Outlined.Info, contentDescription = "About $screenName", modifier = Modifier.size(desktopHeaderIconSize))
        }
        // A DropdownMenu serves as the popover, and a dismiss request closes it.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The width is capped at 360 dp so long texts wrap.
            Column(Modifier.widthIn(max = 360.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(screenName, style = MaterialTheme.typography.titleMedium)
                sections.forEach { (heading, text) ->
                    Text(heading, style = MaterialTheme.typography.labelLarge)
                    Text(text, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Help text for the Score Tracker popover, as heading-to-text pairs shown in list order.
 */
internal fun scoreTrackerSections(): List<Pair<String, String>> = listOf(
    "Rulesets" to "Pick the scoring ruleset of your mission; its categories become the score buttons.",
    "Players" to "Switch between your score and your opponent's; each keeps its own history.",
    "Undo, Redo and Reset" to "Undo takes back the selected player's last score, Redo brings it back, Reset clears the sheet.",
    "Rounds" to "Scores are recorded in the current round; the Rounds and Summary tabs add them up.",
)

/** A screen value read at each use, and its setter, as the state holder the routes take. */
private fun <T> screenState(read: () -> T, set: (T) -> Unit = {}): MutableState<T> = object : MutableState<T> {
    // The value is not stored: each get calls read, so reading it during composition reads the
    // screen state behind read and ties recomposition to that state.
    override var value: T
        get() = read()
        set(value) = set(value)

    // Destructuring yields the current value and the setter, as a real MutableState does.
    override fun component1(): T = read()

    // With the default setter, writes to a read-only wrapper are dropped.
    override fun component2(): (T) -> Unit = set
}

/** The screen's values the routes show, kept current by the screen (the graph itself is built once). */
internal data class GamesNavValues(
    val upcomingGames: List<GameVO>,
    val playedGames: List<GameVO>,
    val unscheduledGames: List<GameVO>,
    val rosterMetas: List<RosterMetaVO>,
    val groupGamesBySystem: Boolean,
    val photoCounts: List<GameEntityCount>,
    val planCounts: List<GameEntityCount>,
    val hasLoaded: Boolean,
    val collapsedGameFolders: Set<String>,
    val detailsGame: GameVO?,
    val detailsPhotos: List<GamePhotoRef>,
    val detailsPlans: List<GamePlanSummary>,
    val detailsSession: ScoringSession?,
    val selectedPlayer: String,
    val selectedScoreTab: ScoreTrackerTab,
    val confirmReset: Boolean,
    val scoringSession: ScoringSession?,
    val viewMode: GamesViewMode,
)

/**
 * The List, Details and Score destinations through [gamesRoutes]. The values are those of the
 * graph's build; the routes read [live] for the current ones and change the screen through the setters.
 */
@Suppress("UNUSED_PARAMETER")
internal fun NavGraphBuilder.gamesNavGraph(
    navController: NavHostController,
    gamesPlatform: DesktopGamesPlatform,
    uselessKnowledgeHelper: UselessKnowledgeHelper,
    viewMode: GamesViewMode,
    proSubscription: ProSubscription,
    gamesRepository: GamesRepository,
    viewModel: GamesListViewModel,
    coroutineScope: CoroutineScope,
    upcomingGames: List<GameVO>,
    playedGames: List<GameVO>,
    unscheduledGames: List<GameVO>,
    rosterMetas: List<RosterMetaVO>,
    deletingGame: GameVO?,
    editingGame: GameVO?,
    groupGamesBySystem: Boolean,
    photoCounts: List<GameEntityCount>,
    planCounts: List<GameEntityCount>,
    hasLoaded: Boolean,
    onOpenDataSettings: () -> Unit,
    collapsedGameFolders: Set<String>,
    setCollapsedGameFolders: (Set<String>) -> Unit,
    setEditingGame: (GameVO?) -> Unit,
    setViewingPlan: (GamePlanRecordVO?) -> Unit,
    setDeletingGame: (GameVO?) -> Unit,
    setGeneratingPlanFor: (GameVO?) -> Unit,
    setShowPlanProRequired: (Boolean) -> Unit,
    setShowTagsProRequired: (Boolean) -> Unit,
    detailsGameNullable: GameVO?,
    detailsPhotos: List<GamePhotoRef>,
    detailsPlans: List<GamePlanSummary>,
    session: ScoringSession?,
    onOpenRoster: (String) -> Unit,
    scoringViewModel: GameScoringViewModel,
    selectedPlayer: String,
    setSelectedPlayer: (String) -> Unit,
    selectedScoreTab: ScoreTrackerTab,
    setSelectedScoreTab: (ScoreTrackerTab) -> Unit,
    confirmReset: Boolean,
    setConfirmReset: (Boolean) -> Unit,
    scoringSession: ScoringSession?,
    live: State<GamesNavValues>,
    openResultAfterFinish: MutableState<Boolean>,
) = gamesRoutes(
    navController = navController,
    platform = gamesPlatform,
    uselessKnowledgeHelper = uselessKnowledgeHelper,
    proSubscription = proSubscription,
    viewModel = viewModel,
    // The routes only set these; the screen reads them for its dialogs.
    viewingPlan = screenState({ null }, setViewingPlan),
    generatingPlanFor = screenState({ null }, setGeneratingPlanFor),
    showPlanProRequired = screenState({ false }, setShowPlanProRequired),
    showTagsProRequired = screenState({ false }, setShowTagsProRequired),
    editingGame = screenState({ editingGame }, setEditingGame),
    deletingGame = screenState({ deletingGame }, setDeletingGame),
    viewMode = screenState({ live.value.viewMode }),
    upcomingGames = screenState({ live.value.upcomingGames }),
    playedGames = screenState({ live.value.playedGames }),
    unscheduledGames = screenState({ live.value.unscheduledGames }),
    rosterMetas = screenState({ live.value.rosterMetas }),
    photoCounts = screenState({ live.value.photoCounts }),
    planCounts = screenState({ live.value.planCounts }),
    detailsGame = screenState({ live.value.detailsGame }),
    detailsPhotos = screenState({ live.value.detailsPhotos }),
    detailsPlans = screenState({ live.value.detailsPlans }),
    detailsSession = screenState({ live.value.detailsSession }),
    scoreSession = screenState({ live.value.scoringSession }),
    hasLoaded = screenState({ live.value.hasLoaded }),
    gamesRepository = gamesRepository,
    scope = coroutineScope,
    onOpenDataSettings = onOpenDataSettings,
    onOpenRoster = onOpenRoster,
    scoringViewModel = scoringViewModel,
    scoreSelectedPlayer = screenState({ live.value.selectedPlayer }, setSelectedPlayer),
    scoreSelectedTab = screenState({ live.value.selectedScoreTab }, setSelectedScoreTab),
    confirmScoreReset = screenState({ live.value.confirmReset }, setConfirmReset),
    groupGamesBySystem = screenState({ live.value.groupGamesBySystem }),
    collapsedGameFolders = screenState({ live.value.collapsedGameFolders }, setCollapsedGameFolders),
    openResultAfterFinish = openResultAfterFinish,
)

/**
 * Forwards positionally to gamesRouteContent, so the argument order must match that function's
 * parameters.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun gamesListContent(
    navController: NavHostController,
    platform: DesktopGamesPlatform,
    uselessKnowledgeHelper: UselessKnowledgeHelper,
    proSubscription: ProSubscription,
    viewMode: MutableState<GamesViewMode>,
    upcomingGames: State<List<GameVO>>,
    playedGames: State<List<GameVO>>,
    unscheduledGames: State<List<GameVO>>,
    rosterMetas: State<List<RosterMetaVO>>,
    deletingGame: MutableState<GameVO?>,
    editingGame: MutableState<GameVO?>,
    hasLoaded: State<Boolean>,
    photoCounts: State<List<GameEntityCount>>,
    planCounts: State<List<GameEntityCount>>,
    groupGamesBySystem: State<Boolean>,
    collapsedGameFolders: MutableState<Set<String>>,
    contentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) = gamesRouteContent(
    navController, platform, uselessKnowledgeHelper, proSubscription, viewMode, upcomingGames, playedGames,
    unscheduledGames, rosterMetas, deletingGame, editingGame, hasLoaded, photoCounts, planCounts,
    groupGamesBySystem, collapsedGameFolders, contentScope, entry,
)

/**
 * The screen calls this on the IO dispatcher inside runCatching, so a failure becomes an error
 * dialog.
 */
internal fun loadRosterForce(path: String): ForceInterface = DesktopRosterLoader.load(path)

/** A blank game for the "New game" editor. */
internal fun emptyGame(): GameVO = GameVO()

/** Opens the score tracker of a game in play; once the game is finished, the result editor opens. */
@Suppress("UNUSED_PARAMETER")
internal fun openScoringForGame(game: GameVO, viewModel: GamesListViewModel, openResultAfterFinishState: MutableState<Boolean>, navController: NavHostController) {
    // Logged with the entry value "header", although the Score body's Start Game path does not
    // come through here.
    desktopLogEvent(
        GamesAnalytics.scoreTrackerOpened,
        mapOf(GamesAnalytics.paramGameSystem to gameSystemParam(game), GamesAnalytics.paramEntry to "header"),
    )
    // Raised before navigating, so that a later finish of this game opens the result editor.
    openResultAfterFinishState.value = true
    navController.navigate(GamesRoute.Score(gameId = game.id))
}

private fun setEditingGame(editingGame: MutableState<GameVO?>, vo: GameVO) {
    editingGame.value = vo
}

/**
 * A blank title is stored as null.
 */
internal fun updateGameTitle(game: GameVO, viewModel: GamesListViewModel, value: String) =
    viewModel.saveGame(game.copy(title = value.ifBlank { null }))

/** [value] is the whole notes text, its emoji tag included; a new tag is logged as such. */
internal fun updateGameNotes(game: GameVO, viewModel: GamesListViewModel, value: String) {
    // Example: notes tagged A edited into text tagged B take the tag path and log B. Edited text
    // that keeps A saves the stripped body under the existing tag and logs a notes save.
    val tag = EmojiTags.extractTag(value)
    if (tag != EmojiTags.extractTag(game.notes)) saveGameWithEmojiTag(game.copy(notes = value), viewModel, tag)
    else saveGameNotes(game, viewModel, EmojiTags.stripTag(value))
}

/**
 * Maps a status string from the Details control: PLANNED stores the enum name, PLAYING starts the
 * game at the current time, and PLAYED runs the finish handoff.
 */
internal fun updateGameStatus(game: GameVO, viewModel: GamesListViewModel, status: String, openResultAfterFinish: MutableState<Boolean>) = when (GameStatus.fromDb(status)) {
    GameStatus.PLANNED -> viewModel.saveGame(game.copy(status = GameStatus.PLANNED.name))
    GameStatus.PLAYING -> viewModel.startGame(game.id, System.currentTimeMillis())
    GameStatus.PLAYED -> finishGameAction(game, viewModel, openResultAfterFinish)
}

/**
 * A blank region is stored as null.
 */
internal fun updateGameRegion(game: GameVO, viewModel: GamesListViewModel, region: String) =
    viewModel.saveGame(game.copy(region = region.ifBlank { null }))

internal fun openGamePlan(
    scope: CoroutineScope,
    gamesRepository: GamesRepository,
    viewingPlan: MutableState<GamePlanRecordVO?>,
    plan: GamePlanSummary,
) = onPlanSelected(scope, gamesRepository, viewingPlan, plan)

/**
 * Deletes at once and logs game_deleted; this path opens no confirmation dialog.
 */
internal fun deleteGame(viewModel: GamesListViewModel, game: GameVO) {
    desktopLogEvent("game_deleted")
    viewModel.deleteGame(game.id)
}

internal fun addGamePhoto(viewModel: GamesListViewModel, game: GameVO, bytes: ByteArray) = addPhoto(viewModel, game, bytes)

/**
 * Forwards the photo id and tag ids, which are stored and then logged with the source "details".
 */
internal fun updateGamePhotos(viewModel: GamesListViewModel, photoId: Long, tagIds: List<String>) =
    setPhotoTags(viewModel, photoId, tagIds)

/** Photos change only through this screen, whose flows already refresh the page, so [refresh] is not kept. */
@Suppress("UNUSED_PARAMETER")
internal fun refreshGameDetails(game: GameVO, gamesRepository: GamesRepository, refresh: () -> Unit) = Unit

internal fun deleteGamePlan(viewModel: GamesListViewModel, planId: Long) = deletePlan(viewModel, planId)

internal fun selectDetailsTab(tab: GameDetailsTab) = logTabSelected(tab)

@Composable
internal fun deleteGameConfirmLabel() = Text("Delete")

@Composable
internal fun generatePlanDismissLabel() = Text("OK")

@Composable
internal fun planProRequiredDismissLabel() = Text("OK")

@Composable
internal fun tagsProRequiredDismissLabel() = Text("OK")
