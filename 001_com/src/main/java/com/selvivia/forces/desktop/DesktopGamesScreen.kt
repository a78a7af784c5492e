package com.selvivia.forces.desktop

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.games.isPlayed
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcescore.compose.games.GamesViewMode
import com.selvivia.forcescore.compose.games.gameTitle
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.games.ScoreTrackerTab
import com.selvivia.forcesmodels.viewmodels.GameScoringViewModel
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun DesktopGamesScreen(
    onOpenRoster: (String) -> Unit = {},
    onOpenDataSettings: () -> Unit = {},
) {
    val gamesRepository = koinInject<GamesRepository>()
    val rosterMetaRepository = koinInject<RosterMetaRepository>()
    val uselessKnowledgeHelper = koinInject<UselessKnowledgeHelper>()
    // Created once for the lifetime of this composition and not rebuilt if the injected repository
    // instance changes.
    val viewModel = remember { GamesListViewModel(gamesRepository) }
    val unscheduledGames by viewModel.unscheduledGames.collectAsState()
    val upcomingGames by viewModel.upcomingGames.collectAsState()
    val playedGames by viewModel.playedGames.collectAsState()
    val hasLoaded by viewModel.hasLoaded.collectAsState()
    val photoCounts by viewModel.photoCounts.collectAsState()
    val planCounts by viewModel.planCounts.collectAsState()
    // The list starts empty until the repository's first emission.
    val rosterMetas by rosterMetaRepository.observeAll().collectAsState(emptyList())
    val scoreTrackerGate = DesktopGamesPlatform
    // Logged once each time this screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        desktopLogEvent("games_tab_viewed")
    }

    // `List` is the start destination; Details and Score are pushed on top of it.
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Details and Score carry a game id, so they are decoded from the back stack entry. Any other
    // destination, including no entry yet, is treated as List.
    val currentRoute: GamesRoute = when {
        backStackEntry?.destination?.hasRoute<GamesRoute.Details>() == true ->
            backStackEntry!!.toRoute<GamesRoute.Details>()
        backStackEntry?.destination?.hasRoute<GamesRoute.Score>() == true ->
            backStackEntry!!.toRoute<GamesRoute.Score>()
        else -> GamesRoute.List
    }
    // With no back stack entry yet, the `?: true` fallback counts as being on List, so the Back
    // button stays hidden until navigation has settled on a non-List destination.
    val showBackButton =
        !(backStackEntry?.destination?.hasRoute<GamesRoute.List>() ?: true)

    val gameScoringRepository = koinInject<GameScoringRepository>()
    val proSubscription = koinInject<ProSubscription>()

    // Details-only data layer (photos / plans / session resolved for the
    // currently-opened game; empty if Details isn't active).
    // `GamesListViewModel` covers the list side; `GameScoringViewModel`
    // owns the Score-route scoring flow.
    val currentDetailsGameId = (currentRoute as? GamesRoute.Details)?.gameId
    val currentScoreGameId = (currentRoute as? GamesRoute.Score)?.gameId
    // Each per-game flow is remembered by the opened Details id, so opening another game swaps
    // flows, and the first frame after the swap shows the null initial value. Outside Details, a
    // single-null flow keeps the collector valid without touching the repository.
    val session by remember(currentDetailsGameId) {
        currentDetailsGameId?.let { gameScoringRepository.observeSession(it) }
            ?: kotlinx.coroutines.flow.flowOf(null)
    }
        .collectAsState(initial = null)
    val detailsGameNullable by remember(currentDetailsGameId) {
        currentDetailsGameId?.let { gamesRepository.observeById(it) }
            ?: kotlinx.coroutines.flow.flowOf(null)
    }
        .collectAsState(initial = null)
    // The scoring view model is created once and not keyed by game. Until `load` runs for a newly
    // opened Score route, its session still holds whatever the previous game left there.
    val scoringViewModel = remember { GameScoringViewModel(gamesRepository, gameScoringRepository) }
    // Only a non-null Score id triggers `load`. Leaving Score does not clear the view model.
    LaunchedEffect(currentScoreGameId) {
        currentScoreGameId?.let { scoringViewModel.load(it) }
    }
    val scoringSession by scoringViewModel.session.collectAsState()
    // Score-route UI state, hoisted above the NavHost because the header
    // actions read and change it as well as the Score screen body.
    var selectedPlayer by remember(currentScoreGameId) { mutableStateOf("me") }
    // Keyed on the scored game, so a pending reset confirmation is dropped when another game is
    // opened for scoring.
    var confirmReset by remember(currentScoreGameId) { mutableStateOf(false) }
    // Keyed on the scored game so each opened game starts on the Score tab.
    var selectedScoreTab by remember(currentScoreGameId) {
        mutableStateOf(ScoreTrackerTab.SCORE)
    }
    val detailsPhotos by remember(currentDetailsGameId) {
        currentDetailsGameId?.let { gamesRepository.observePhotoRefs(it) }
            ?: kotlinx.coroutines.flow.flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val detailsPlans by remember(currentDetailsGameId) {
        currentDetailsGameId?.let { gamesRepository.observePlanSummaries(it) }
            ?: kotlinx.coroutines.flow.flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val coroutineScope = rememberCoroutineScope()

    // Auto-pop Details if the game disappears (deleted from elsewhere). The
    // loaded flag tells "not loaded yet" apart from "loaded, then gone".
    var detailsGameEverLoaded by remember(currentDetailsGameId) { mutableStateOf(false) }
    // Keyed on both the id and the observed game so it re-runs on every emission. A null before
    // the first non-null means the game is still loading and is ignored. A null after a non-null
    // means the game was deleted, which pops to List and keeps List itself on the stack.
    LaunchedEffect(currentDetailsGameId, detailsGameNullable) {
        if (currentDetailsGameId == null) return@LaunchedEffect
        if (detailsGameNullable != null) {
            detailsGameEverLoaded = true
        } else if (detailsGameEverLoaded) {
            // Was once there, now gone — pop back to the list.
            navController.popBackStack<GamesRoute.List>(inclusive = false, saveState = false)
        }
    }

    val settingsRepository = koinInject<SettingsRepository>()
    // `collectAsState()` with no initial value reads the current value of the settings StateFlow,
    // so the first frame already uses the stored grouping choice.
    val groupGamesBySystem by settingsRepository
        .getGamesGroupBySystem()
        .collectAsState()

    // Set of collapsed folder keys for the Games list.
    var collapsedGameFolders by remember { mutableStateOf(emptySet<String>()) }

    // One-shot flag for the post-finish result editor handoff. Once the game
    // is observed as played, `editingGame` is set and `editFocusesResult` flips
    // on so the edit dialog opens focused on the result.
    var openResultAfterFinish by remember { mutableStateOf(false) }
    // Cleared together with `editingGame` on both dismiss and save, so a later ordinary edit does
    // not open focused on the result.
    var editFocusesResult by remember { mutableStateOf(false) }

    // Transient UI state for dialogs/menus that shouldn't survive a config change.
    var deletingGame by remember { mutableStateOf<GameVO?>(null) }
    var viewingPlan by remember { mutableStateOf<GamePlanRecordVO?>(null) }
    var generatingPlanFor by remember { mutableStateOf<GameVO?>(null) }
    var showPlanProRequired by remember { mutableStateOf(false) }
    var showTagsProRequired by remember { mutableStateOf(false) }
    var detailsMenuOpen by remember { mutableStateOf(false) }
    val viewMode by remember { mutableStateOf(GamesViewMode.LIST) }

    var editingGame by remember { mutableStateOf<GameVO?>(null) }

    // When the active game flips from unplayed → played following a Finish tap,
    // open the edit dialog targeted at the result section. Re-runs whenever the
    // opened game's status changes.
    LaunchedEffect(detailsGameNullable?.status) {
        val gv = detailsGameNullable
        // Clearing the flag before opening the editor makes this a one-shot, so a later status
        // change of the same game won't reopen the dialog.
        if (openResultAfterFinish && gv != null && gv.isPlayed()) {
            openResultAfterFinish = false
            editFocusesResult = true
            editingGame = gv
        }
    }

    // Title shown in the platform top bar. Updates live when the user drills into
    // a Details / Score route.
    val topBarTitle = when (currentRoute) {
        // Details falls back to "Games" while its game is loading or after it disappears, so the
        // title is never blank.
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
        DesktopWindowHeader(
            title = topBarTitle,
        ) {
            // Per-destination header actions: List shows "New game"; Details
            // shows an overflow with Share + Delete; Score shows help, a Reset
            // trigger that opens the confirm dialog, Redo and Undo.
            if (showBackButton) {
                // Pops one level: Score or Details back to whatever is beneath it.
                TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
            }
            when (currentRoute) {
                is GamesRoute.List -> {
                    desktopHeaderCapsuleAction(navController, key = GAMES_ID_NEW_GAME, label = "New game", icon = DSIcons.Plus, tooltipPlacement = TooltipAnchorPosition.Below) {
                        viewModel.progress()
                    }
                }
                is GamesRoute.Details -> {
                    desktopHeaderCapsuleAction(navController, key = GAMES_ID_DETAILS_OVERFLOW, label = "More actions", icon = DSIcons.MoreVertical, tooltipPlacement = TooltipAnchorPosition.Below) {
                        detailsMenuOpen = true
                    }
                    DropdownMenu(
                        expanded = detailsMenuOpen,
                        onDismissRequest = { detailsMenuOpen = false },
                    ) {
                        DropdownMenuItem(
                            text = { Text("Share", modifier = Modifier.desktopTestTagId(navController, GAMES_ID_DETAILS_OVERFLOW_SHARE), fontFamily = DS.Text.bodySmall.fontFamily, fontWeight = DS.Text.bodySmall.fontWeight, style = DS.Text.bodySmall) },
                            onClick = {
                                detailsMenuOpen = false
                                detailsGameNullable?.let { viewModel.share(it) }
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Delete", modifier = Modifier.desktopTestTagId(navController, GAMES_ID_DETAILS_OVERFLOW_DELETE), fontFamily = DS.Text.bodySmall.fontFamily, fontWeight = DS.Text.bodySmall.fontWeight, style = DS.Text.bodySmall, color = MaterialTheme.colorScheme.error) },
                            onClick = {
                                detailsMenuOpen = false
                                detailsGameNullable?.let { deletingGame = it }
                            },
                        )
                    }
                }
                is GamesRoute.Score -> {
                    DesktopInfoPopoverIconButton(
                        screenName = "Score Tracker",
                        sections = scoreTrackerSections(),
                    )
                    desktopHeaderCapsuleAction(navController, key = GAMES_ID_SCORE_RESET, label = "Reset score tracker", icon = DSIcons.Reset, tint = MaterialTheme.colorScheme.error, tooltipPlacement = TooltipAnchorPosition.Below) {
                        confirmReset = true
                    }
                    // Redo reuses the Reset icon mirrored horizontally.
                    desktopHeaderCapsuleAction(navController, key = GAMES_ID_SCORE_REDO, label = "Redo", icon = DSIcons.Reset, flipHorizontally = true, tooltipPlacement = TooltipAnchorPosition.Below) {
                        scoringViewModel.redo()
                    }
                    desktopHeaderCapsuleAction(navController, key = GAMES_ID_SCORE_UNDO, label = "Undo", icon = DSIcons.Undo, tooltipPlacement = TooltipAnchorPosition.Below) {
                        scoringViewModel.undo()
                    }
                }
            }
        }
        // Fades are used for both push and pop, so going back looks the same as going forward.
        NavHost(
            navController = navController,
            startDestination = GamesRoute.List,
            modifier = Modifier.fillMaxSize().clipToBounds(),
            enterTransition = { fadeIn() },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = { fadeOut() },
        ) {
        // Dialog state lives in this function and is only passed down with setters. The dialogs
        // themselves are drawn after the NavHost, so they sit above any destination.
        gamesNavGraph(
            navController = navController,
            scoreTrackerGate = scoreTrackerGate,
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
            onSave = { updated, firstList, secondList ->
                viewModel.update(updated, firstList, secondList)
                editingGame = null
                editFocusesResult = false
            },
            focusResultOnOpen = editFocusesResult,
        )
    }

    // Plan generation overlay: loads the linked roster off the main thread and
    // then shows the plan dialog; without a linked roster or when loading
    // fails, an error dialog is shown instead.
    generatingPlanFor?.let { game ->
        var loadedForce by remember(game.id) { mutableStateOf<ForceInterface?>(null) }
        // Keyed on the game id so that starting plan generation for another game discards the
        // previous result and error.
        var loadError by remember(game.id) { mutableStateOf<String?>(null) }
        val rosterPath = game.rosterFilePath
        // Without a linked roster, no load is attempted and the user gets the link-a-roster
        // message.
        LaunchedEffect(game.id) {
            if (rosterPath == null) {
                loadError = "Link a roster to generate a game plan for this game."
                return@LaunchedEffect
            }
            // The roster is parsed on the IO dispatcher. A failure with no message falls back to
            // generic text, and `getOrNull` leaves `loadedForce` null so the error branch shows.
            loadedForce = withContext(Dispatchers.IO) {
                runCatching { loadRosterForce(rosterPath) }
                    .onFailure { loadError = it.message ?: "Could not load the linked roster." }
                    .getOrNull()
            }
        }
        val force = loadedForce
        // `rosterPath` is checked again because the compiler can't infer it from `force` being
        // non-null. While the roster is still loading, both `force` and `loadError` are null, so
        // nothing is drawn.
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

    viewingPlan?.let { plan ->
        DesktopCachedGamePlanDialog(
            record = plan,
            onDismiss = { viewingPlan = null },
        )
    }

    // The game is deleted before the dialog closes. If it was open in Details, the auto-pop then
    // takes the user back to the list.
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
