package com.selvivia.forcescore.compose.games.scoring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcesmodels.games.ScoreTrackerTab
import com.selvivia.forcesmodels.scoring.ScoringRuleset
import com.selvivia.forcesmodels.scoring.ScoringRulesets
import com.selvivia.forcesmodels.scoring.ScoringSession
import com.selvivia.forcesmodels.viewmodels.GameScoringViewModel

/** What the score tracker can do to a game's score sheet. */
class ScoreTrackerActions(
    val recordScore: (playerId: String, category: String, points: Int) -> Unit,
    val setRound: (Int) -> Unit,
    val selectRuleset: (rulesetId: String) -> Unit,
    val reset: () -> Unit,
    val undo: (playerId: String?) -> Unit,
    val redo: () -> Unit,
)

/**
 * Binds the tracker to [viewModel]. Picking a ruleset reports [onScoringStarted] with its id, a
 * reset reports "reset", and every recorded score [onScoreRecorded].
 */
fun trackerActions(
    viewModel: GameScoringViewModel,
    onScoringStarted: (mode: String) -> Unit = {},
    onScoreRecorded: () -> Unit = {},
) = ScoreTrackerActions(
    recordScore = { player, category, points ->
        viewModel.recordScore(player, category, points)
        onScoreRecorded()
    },
    setRound = viewModel::setRound,
    selectRuleset = { id ->
        viewModel.selectRuleset(id)
        onScoringStarted(id)
    },
    reset = {
        viewModel.reset()
        onScoringStarted("reset")
    },
    undo = viewModel::undo,
    redo = viewModel::redo,
)

/**
 * The score tracker: without a score sheet, a ruleset choice (and Start for a planned game);
 * with one, the player switch and the Score, Rounds and Summary tabs. A played game's scores stay
 * locked until "Edit scores" (or [isEditable]).
 */
@Composable
fun SharedScoreTrackerContent(
    game: GameVO,
    session: ScoringSession?,
    results: Map<String, Int>,
    rulesets: List<ScoringRuleset>,
    hasLoaded: Boolean,
    actions: ScoreTrackerActions,
    selectedPlayerId: String,
    onSelectedPlayerIdChange: (String) -> Unit,
    selectedTab: ScoreTrackerTab,
    onSelectedTabChange: (ScoreTrackerTab) -> Unit,
    confirmReset: Boolean,
    onConfirmResetChange: (Boolean) -> Unit,
    isEditable: Boolean,
    onStartGame: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    if (!hasLoaded) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { onConfirmResetChange(false) },
            confirmButton = {
                TextButton(onClick = { actions.reset(); onConfirmResetChange(false) }) {
                    Text("Reset", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { onConfirmResetChange(false) }) { Text("Cancel") } },
            title = { Text("Reset score tracker?") },
            text = { Text("Every score of this game is cleared.") },
        )
    }
    val status = GameStatus.fromDb(game.status)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (session == null) {
            Text("Scoring", style = MaterialTheme.typography.titleLarge)
            Text("Pick how this game is scored.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            val suggested = ScoringRulesets.forGameSystem(game.gameSystem)?.id
            rulesets.forEach { ruleset ->
                OutlinedCard(onClick = { actions.selectRuleset(ruleset.id) }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(ruleset.name + if (ruleset.id == suggested) " (suggested)" else "", fontWeight = FontWeight.SemiBold)
                        Text("${ruleset.rounds} rounds · ${ruleset.categories.joinToString()}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (status == GameStatus.PLANNED) Button(onClick = onStartGame) { Text("Start game") }
            return@Column
        }
        var unlocked by remember { mutableStateOf(false) }
        val editable = status != GameStatus.PLAYED || isEditable || unlocked
        val names = mapOf(ScoringSession.ME to (game.myName ?: "Me"), ScoringSession.OPPONENT to (game.opponentName ?: "Opponent"))
        fun name(id: String) = names[id] ?: id
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            session.playerIds.forEachIndexed { i, id ->
                SegmentedButton(
                    selected = id == selectedPlayerId,
                    onClick = { onSelectedPlayerIdChange(id) },
                    shape = SegmentedButtonDefaults.itemShape(i, session.playerIds.size),
                    label = { Text("${name(id)}: ${results[id] ?: 0}") },
                )
            }
        }
        PrimaryTabRow(selectedTabIndex = selectedTab.ordinal) {
            ScoreTrackerTab.entries.forEach {
                Tab(
                    selected = it == selectedTab,
                    onClick = { onSelectedTabChange(it) },
                    text = { Text(it.name.lowercase().replaceFirstChar(Char::uppercase)) },
                )
            }
        }
        val categories = session.configuration.categories
        when (selectedTab) {
            ScoreTrackerTab.SCORE -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { actions.setRound(session.round - 1) }, enabled = editable && session.round > 1) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous round")
                    }
                    Text(
                        "Round ${session.round} of ${session.configuration.rounds}",
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { actions.setRound(session.round + 1) }, enabled = editable && session.round < session.configuration.rounds) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next round")
                    }
                }
                categories.forEach { category ->
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(category, modifier = Modifier.weight(1f))
                            IconButton(onClick = { actions.recordScore(selectedPlayerId, category, -1) }, enabled = editable) {
                                Icon(Icons.Default.Remove, contentDescription = "$category -1")
                            }
                            Text(
                                session.score(selectedPlayerId, session.round, category).toString(),
                                style = MaterialTheme.typography.titleLarge,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.size(48.dp, 32.dp),
                            )
                            IconButton(onClick = { actions.recordScore(selectedPlayerId, category, 1) }, enabled = editable) {
                                Icon(Icons.Default.Add, contentDescription = "$category +1")
                            }
                        }
                    }
                }
                if (!editable) TextButton(onClick = { unlocked = true }) { Text("Edit scores") }
            }
            ScoreTrackerTab.ROUNDS -> ScoreTable(
                header = listOf("Round") + session.playerIds.map(::name),
                rows = (1..session.configuration.rounds).map { round ->
                    listOf(round.toString()) + session.playerIds.map { p -> categories.sumOf { session.score(p, round, it) }.toString() }
                },
            )
            ScoreTrackerTab.SUMMARY -> {
                ScoreTable(
                    header = listOf("") + session.playerIds.map(::name),
                    rows = categories.map { c ->
                        listOf(c) + session.playerIds.map { p -> (1..session.configuration.rounds).sumOf { session.score(p, it, c) }.toString() }
                    } + listOf(listOf("Total") + session.playerIds.map { (results[it] ?: 0).toString() }),
                )
                val best = results.maxOfOrNull { it.value }
                val leaders = results.filterValues { it == best }.keys
                Text(
                    when {
                        best == null -> ""
                        leaders.size > 1 -> "Tied at $best"
                        else -> "${name(leaders.first())} leads with $best"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

@Composable
private fun ScoreTable(header: List<String>, rows: List<List<String>>) {
    (listOf(header) + rows).forEachIndexed { i, cells ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            cells.forEach {
                Text(
                    it,
                    fontWeight = if (i == 0 || cells[0] == "Total") FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** Header buttons of the tracker: Undo (the selected player's last score) and Reset. */
@Composable
fun SharedScoreTrackerNavActions(
    session: ScoringSession,
    selectedPlayerId: String?,
    onUndo: () -> Unit,
    onReset: () -> Unit,
    buttonSize: Dp,
    iconSize: Dp,
) {
    IconButton(onClick = onUndo, enabled = session.canUndo(selectedPlayerId), modifier = Modifier.size(buttonSize)) {
        Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = "Undo", modifier = Modifier.size(iconSize))
    }
    IconButton(onClick = onReset, modifier = Modifier.size(buttonSize)) {
        Icon(Icons.Default.RestartAlt, contentDescription = "Reset", modifier = Modifier.size(iconSize), tint = MaterialTheme.colorScheme.error)
    }
}
