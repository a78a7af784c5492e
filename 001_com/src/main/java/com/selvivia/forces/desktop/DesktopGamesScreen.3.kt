package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.compose.games.GamesViewMode
import com.selvivia.forcesmodels.GamesAnalytics
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.add_game_button
import forces.forcescore.generated.resources.symbol_calendar_today_24
import forces.forcescore.generated.resources.symbol_list_24
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * These accessors only rename MutableState.value. Reads and writes still go through value, so
 * composables reading them recompose on change.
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


private var MutableState<GamesViewMode>.viewMode: GamesViewMode
    get() = value
    set(value) {
        this.value = value
    }


private val onDateClick: (String) -> Unit = { }

@Composable
private fun DesktopGamesViewToggle(toggleLabel: String, viewModeState: MutableState<GamesViewMode>) {
    // Any mode other than LIST goes back to LIST. The logged mode is the new mode's enum name in
    // lowercase, e.g. CALENDAR becomes "calendar".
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
        // The icon shows the mode a click switches to: the calendar symbol while the list is
        // showing, the list symbol otherwise.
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
    // Logged before finishGame, so "outcome" is whatever the passed game holds at the moment of
    // the click.
    desktopLogEvent(
        "game_finished",
        mapOf(
            "game_system" to gameSystemParam(game),
            "outcome" to game.outcome
        )
    )
    // The finish time is wall-clock milliseconds since the Unix epoch.
    viewModel.finishGame(game.id, System.currentTimeMillis())
}

/** Handles "Edit Game" by selecting the game for editing. */
private fun editGameAction(
    game: GameVO,
    editingGame: MutableState<GameVO?>
) {
    // A non-null value marks this game as being edited; null means nothing is selected.
    editingGame.value = game
}

/** Handles "Delete Game" by selecting the game for deletion. */
private fun deleteGameAction(
    game: GameVO,
    deletingGame: MutableState<GameVO?>
) {
    // A non-null value marks this game for deletion; null means nothing is selected.
    deletingGame.value = game
}
