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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvivia.forcescore.appdatabase.games.GameEntityCount
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.asRematch
import com.selvivia.forcescore.appdatabase.games.toCalendarDraft
import com.selvivia.forcescore.compose.games.GameRowActions
import com.selvivia.forcescore.compose.games.GamesViewMode
import com.selvivia.forcescore.compose.games.SharedGameCalendarView
import com.selvivia.forcescore.compose.games.SharedGamesListContent
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper

/**
 * The offset lambda gets the full content width, so `it` starts the entering content one width off
 * to the right. The slide and fade share 220 ms so they finish together.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.enterFromRight(): EnterTransition {
    return slideInHorizontally(tween(220)) { it } + fadeIn(tween(220))
}
/**
 * Negative full width moves the leaving content completely off the left edge.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.exitToLeft(): ExitTransition {
    return slideOutHorizontally(tween(220)) { -it } + fadeOut(tween(220))
}
/**
 * Mirror of enterFromRight: the entering content starts one full width off the left edge.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.enterFromLeft(): EnterTransition {
    return slideInHorizontally(tween(220)) { -it } + fadeIn(tween(220))
}
/**
 * Mirror of exitToLeft: the leaving content moves one full width off the right edge.
 */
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
    // Assigning these vars writes through to the caller's MutableState, so the caller sees the
    // pending delete and edit.
    var deletingGame by deletingGameState
    var editingGame by editingGameState
    val hasLoaded by hasLoadedState
    val photoCounts by photoCountsState
    val planCounts by planCountsState
    val groupGamesBySystem by groupGamesBySystemState
    var collapsedGameFolders by collapsedGameFoldersState

    // Only CALENDAR gets the calendar. Every other mode falls through to the list.
    when (viewMode) {
        GamesViewMode.CALENDAR -> {
            // Unscheduled games are not passed here, so they never appear in the calendar.
            SharedGameCalendarView(
                upcomingGames = upcomingGames,
                playedGames = playedGames,
                onRowTap = { game -> navController.navigate(GamesRoute.Details(game.id)) },
            )
        }

        else -> {
            // The folder toggle assigns a new set instead of mutating one, so the state write
            // triggers recomposition. A present key is removed and an absent key is added. New
            // Game and Rematch both set editingGame, which opens the same editor.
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
                            // This runs only when toCalendarDraft returns a draft. For a null
                            // draft the tap neither logs nor opens anything.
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
