package com.selvivia.forces.desktop

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.asRematch
import com.selvivia.forcescore.appdatabase.games.toCalendarDraft
import com.selvivia.forcescore.compose.BetaTag
import com.selvivia.forcescore.compose.games.GamesViewMode
import com.selvivia.forcescore.compose.games.SharedGameActionsMenu
import com.selvivia.forcescore.compose.games.scoring.SharedScoreTrackerNavActions
import com.selvivia.forcesmodels.scoring.ScoringSession
import com.selvivia.forcesmodels.viewmodels.GameScoringViewModel
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel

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
                // The icon's own description is null, so the button carries the label for screen
                // readers.
                contentDescription = toggleLabel
            },
        content = {
            Icon(
                imageVector = when (viewMode) {
                    // The icon also shows the target mode: a calendar while in list view, a list
                    // while in calendar view.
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

@Composable
private fun newGameContent(editingGameState: MutableState<GameVO?>) {
    val interactionSource = remember { MutableInteractionSource() }
    // Hover swaps the outlined icon for the filled one. The interaction source is remembered so
    // hover tracking survives recomposition.
    val isNewGameHovered by interactionSource.collectIsHoveredAsState()
    // A tap opens the editor on a blank game; Edit below opens it on the existing one.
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
 * Emits the trailing actions of the desktop header for the current route. It takes the screen's
 * state holders so each action can change screen state directly: opening the editor, the delete
 * prompt, the reset prompt or the options menu.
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

    if (canGoBack) {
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

    // The beta tag is shown on the games list only.
    if (currentRoute == GamesRoute.List) {
        BetaTag(fontSize = 10.sp, horizontalPadding = 6, verticalPadding = 2)
    }
    // The weighted spacer takes the free width, pushing every action after it to the row's
    // trailing edge. This is why the function needs a RowScope receiver.
    Spacer(Modifier.weight(1f))

    when (currentRoute) {
        GamesRoute.List -> {
            // The list/calendar toggle appears only when at least one of the three lists has a
            // game. "New Game" is always offered.
            if (unscheduledGames.isNotEmpty() ||
                upcomingGames.isNotEmpty() ||
                playedGames.isNotEmpty()
            ) {
                // The label names the mode a tap switches to, not the current one. It serves as
                // both the tooltip text and the button's accessible description.
                val toggleLabel = if (viewMode == GamesViewMode.LIST) {
                    "Calendar view"
                } else {
                    "List view"
                }
                GamesTooltip(
                    text = toggleLabel,
                    content = {
                        viewModeToggleContent(
                            viewModeState = viewModeState,
                            toggleLabel = toggleLabel
                        )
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
            // A missing game returns from the whole composable, so the Details route then shows
            // only the back button and spacer, with no Edit or options menu.
            val game = detailsGame ?: return
            // A played game has no primary action, so PLAYED emits nothing. The when stays
            // exhaustive over every status.
            when (GameStatus.fromDb(game.status)) {
                GameStatus.PLANNED -> {
                    Button(
                        onClick = {
                            desktopLogEvent(
                                name = "game_started",
                                parameters = mapOf("game_system" to gameSystemParam(game))
                            )
                            viewModel.startGame(
                                gameId = game.id,
                                startedAtMillis = System.currentTimeMillis()
                            )
                        },
                        content = {
                            Text("Start Game")
                        }
                    )
                }

                GameStatus.PLAYING -> {
                    Button(
                        onClick = {
                            openScoringForGame(
                                game = game,
                                viewModel = viewModel,
                                openResultAfterFinishState = openResultAfterFinishState
                            )
                        },
                        content = {
                            Text("Go To Score Tracker")
                        }
                    )
                }

                GameStatus.PLAYED -> Unit
            }

            // The button appears only when the game yields a calendar draft and the app runs on
            // macOS.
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


            TextButton(
                onClick = { editingGameState.value = game },
                content = {
                    Text("Edit")
                }
            )
            // The box anchors the dropdown menu to the overflow button.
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
                // Rematch does not save anything. It fills the editor with a copy stamped with the
                // time of the tap, and deleting only records the game in the delete state.
                SharedGameActionsMenu(
                    game = game,
                    expanded = detailsMenuExpanded,
                    onDismiss = { detailsMenuExpandedState.value = false },
                    onRematch = {
                        desktopLogEvent(
                            name = "game_rematch_created",
                            parameters = mapOf("game_system" to gameSystemParam(game))
                        )
                        editingGameState.value = game.asRematch(
                            nowMillis = System.currentTimeMillis()
                        )
                    },
                    onOpenCalendar = {
                        game.toCalendarDraft()?.let { calendarDraft ->
                            desktopLogEvent(name = "game_calendar_event_created")
                            // The menu entry re-derives the draft when chosen. If none exists, it
                            // does nothing and logs no event. It is not limited to macOS here.
                            openInCalendar(calendarDraft = calendarDraft)
                        }
                    },
                    onDelete = { deletingGameState.value = game }
                )
            }
        }

        is GamesRoute.Score -> {
            // With no scoring session yet, the tracker actions are skipped entirely rather than
            // drawn against empty data.
            val session = scoreSession ?: return
            // Undo reads the selected player when tapped, and a null id is passed as is. Reset
            // only raises the confirmation flag.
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
