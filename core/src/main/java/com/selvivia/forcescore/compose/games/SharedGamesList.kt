package com.selvivia.forcescore.compose.games

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.appdatabase.games.GameEntityCount
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.toCalendarDraft
import com.selvivia.forcescore.compose.components.FactionBadge
import com.selvivia.forcescore.compose.components.parseHexColorOrNull
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The Games tab's list: Unscheduled, Upcoming and Played sections, or with [groupBySystem] one
 * collapsible folder per game system. Plan counts are a Pro badge.
 */
@Composable
fun SharedGamesListContent(
    unscheduledGames: List<GameVO>,
    upcomingGames: List<GameVO>,
    playedGames: List<GameVO>,
    rosterMetas: List<RosterMetaVO>,
    platform: GamesPlatform,
    rowActions: GameRowActions,
    onNewGameClick: () -> Unit,
    hasLoaded: Boolean,
    photoCounts: List<GameEntityCount>,
    planCounts: List<GameEntityCount>,
    groupBySystem: Boolean,
    collapsedFolders: Set<String>,
    onToggleFolder: (String) -> Unit,
    uselessKnowledgeHelper: UselessKnowledgeHelper,
    proUnlocked: Boolean,
    modifier: Modifier = Modifier,
) {
    if (!hasLoaded) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    val all = unscheduledGames + upcomingGames + playedGames
    if (all.isEmpty()) {
        Column(
            modifier = modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("No games yet", style = MaterialTheme.typography.titleLarge)
            Text("Plan a game, track its score and keep its photos.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(onClick = onNewGameClick) { Text("New game") }
        }
        return
    }
    val photos = photoCounts.associate { it.gameId to it.count }
    val plans = planCounts.associate { it.gameId to it.count }
    val groups = if (groupBySystem) {
        all.groupBy { it.gameSystem.orEmpty() }.toList()
    } else {
        listOf("Unscheduled" to unscheduledGames, "Upcoming" to upcomingGames, "Played" to playedGames).filter { it.second.isNotEmpty() }
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        groups.forEach { (key, games) ->
            val collapsed = groupBySystem && key in collapsedFolders
            item(key = "group:$key") {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable(enabled = groupBySystem) { onToggleFolder(key) }.padding(top = 8.dp),
                ) {
                    SectionTitle("${if (groupBySystem) systemName(key).ifBlank { "Other" } else key} (${games.size})", Modifier.weight(1f))
                    if (groupBySystem) Icon(if (collapsed) Icons.Default.ExpandMore else Icons.Default.ExpandLess, contentDescription = null)
                }
            }
            if (!collapsed) {
                items(games, key = { it.id }) { game ->
                    GameRow(
                        game = game,
                        rosterName = rosterMetas.firstOrNull { it.filePath == game.rosterFilePath }?.let(::rosterLabel),
                        platform = platform,
                        photoCount = photos[game.id] ?: 0,
                        planCount = if (proUnlocked) plans[game.id] ?: 0 else 0,
                        uselessKnowledgeHelper = uselessKnowledgeHelper,
                        actions = rowActions,
                    )
                }
            }
        }
    }
}

@Composable
private fun GameRow(
    game: GameVO,
    rosterName: String?,
    platform: GamesPlatform,
    photoCount: Int,
    planCount: Int,
    uselessKnowledgeHelper: UselessKnowledgeHelper,
    actions: GameRowActions,
) {
    var menuOpen by remember { mutableStateOf(false) }
    val factionColor = remember(game.myFaction) {
        game.myFaction?.let { uselessKnowledgeHelper.snippet(it)?.backgroundColor }?.let(::parseHexColorOrNull)
    }
    Card(onClick = { actions.onOpen(game) }, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(game.gameTitle(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    listOfNotNull(
                        systemName(game.gameSystem).ifBlank { null },
                        game.opponentName?.let { "vs $it" },
                        game.dateMillis()?.let(platform::formatAbsoluteDate),
                        rosterName,
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    game.myFaction?.let { FactionBadge(it, factionColor) }
                    CountBadge(Icons.Default.PhotoCamera, photoCount, "photos")
                    CountBadge(Icons.Default.Description, planCount, "plans")
                }
            }
            Text(game.resultLabel(), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Outlined.MoreVert, contentDescription = "Game actions") }
                SharedGameActionsMenu(
                    game = game,
                    expanded = menuOpen,
                    onDismiss = { menuOpen = false },
                    onRematch = { actions.onEdit(game) },
                    onOpenCalendar = { actions.onCalendar(game) },
                    onDelete = { actions.onDelete(game) },
                )
            }
        }
    }
}

@Composable
private fun CountBadge(icon: ImageVector, count: Int, what: String) {
    if (count <= 0) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = "$count $what", modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(" $count", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** "Win 85–70" for a played game, else its status. */
internal fun GameVO.resultLabel(): String = when (GameStatus.fromDb(status)) {
    GameStatus.PLANNED -> "Planned"
    GameStatus.PLAYING -> "Playing"
    GameStatus.PLAYED -> listOfNotNull(
        outcomeOptions.firstOrNull { it.first == outcome }?.second ?: "Played",
        myScore?.let { "$it–${opponentScore ?: 0}" },
    ).joinToString(" ")
}

/** A game's overflow menu; every item closes it through [onDismiss] first. */
@Composable
fun SharedGameActionsMenu(
    game: GameVO,
    expanded: Boolean,
    onDismiss: () -> Unit,
    onRematch: () -> Unit,
    onOpenCalendar: () -> Unit,
    onDelete: () -> Unit,
    onShare: (() -> Unit)? = null,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        onShare?.let { DropdownMenuItem(text = { Text("Share") }, onClick = { onDismiss(); it() }) }
        DropdownMenuItem(text = { Text("Rematch") }, onClick = { onDismiss(); onRematch() })
        if (game.toCalendarDraft() != null) {
            DropdownMenuItem(text = { Text("Add to Calendar") }, onClick = { onDismiss(); onOpenCalendar() })
        }
        DropdownMenuItem(
            text = { Text("Delete", color = MaterialTheme.colorScheme.error) },
            onClick = { onDismiss(); onDelete() },
        )
    }
}

/** A month grid with a dot on the days with games; picking a day lists its games, else the month's. */
@Composable
fun SharedGameCalendarView(
    upcomingGames: List<GameVO>,
    playedGames: List<GameVO>,
    onRowTap: (GameVO) -> Unit,
    modifier: Modifier = Modifier,
) {
    val zone = ZoneId.systemDefault()
    val byDay = remember(upcomingGames, playedGames) {
        (upcomingGames + playedGames).filter { it.dateMillis() != null }
            .sortedBy { it.dateMillis() }
            .groupBy { Instant.ofEpochMilli(it.dateMillis()!!).atZone(zone).toLocalDate() }
    }
    var month by remember { mutableStateOf(YearMonth.now()) }
    var selected by remember { mutableStateOf<LocalDate?>(null) }
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { month = month.minusMonths(1); selected = null }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous month")
            }
            Text(
                month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { month = month.plusMonths(1); selected = null }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next month")
            }
        }
        Row {
            DayOfWeek.entries.forEach {
                Text(
                    it.getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault()),
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        val cells = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map(month::atDay)
        cells.chunked(7).forEach { week ->
            Row {
                (week + List(7 - week.size) { null }).forEach { day ->
                    Box(Modifier.weight(1f).aspectRatio(1.4f), contentAlignment = Alignment.Center) {
                        if (day != null) DayCell(day, day == selected, byDay.containsKey(day)) { selected = day.takeIf { it != selected } }
                    }
                }
            }
        }
        val shown = selected?.let { byDay[it].orEmpty() } ?: byDay.filterKeys { YearMonth.from(it) == month }.values.flatten()
        if (shown.isEmpty()) Text("No games", color = MaterialTheme.colorScheme.onSurfaceVariant)
        shown.forEach { game ->
            Card(onClick = { onRowTap(game) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(game.gameTitle(), style = MaterialTheme.typography.titleSmall)
                    Text(
                        "${Instant.ofEpochMilli(game.dateMillis()!!).atZone(zone).toLocalDate()} · ${game.resultLabel()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
private fun DayCell(day: LocalDate, selected: Boolean, hasGames: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.size(40.dp).background(if (selected) colors.primary else colors.surface.copy(alpha = 0f), CircleShape).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(day.dayOfMonth.toString(), color = if (selected) colors.onPrimary else colors.onSurface)
        Spacer(Modifier.size(4.dp).background(if (hasGames) (if (selected) colors.onPrimary else colors.primary) else colors.surface.copy(alpha = 0f), CircleShape))
    }
}
