package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.meta.viewmodels.FactionTrend
import com.selvivia.forcescore.tournaments.models.BCPCountryStatDTO
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.CountryDisplayNames
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.models.TournamentPodiumDTO

/** The results as a faction table, or the countries to filter them by. */
enum class TournamentResultsViewMode { LIST, COUNTRIES }

/**
 * Tournament results of [selectedGameSystem]: factions by win rate with monthly trends and the
 * latest podiums, or the countries with events. Picking a country calls [onCountryClick] with its
 * code and name; clearing the filter calls it with nulls. [countryPickerLocked] keeps the country.
 */
@Composable
fun TournamentResultsScreen(
    factions: List<BCPFactionStatDTO>,
    countries: List<BCPCountryStatDTO>,
    isLoading: Boolean,
    error: String?,
    selectedCountryCode: String?,
    selectedCountryDisplayName: String?,
    selectedGameSystem: TournamentGameSystem,
    viewMode: TournamentResultsViewMode,
    onViewModeSelected: (TournamentResultsViewMode) -> Unit,
    onCountryClick: (code: String?, displayName: String?) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    countryPickerLocked: Boolean = false,
    monthlyTrends: List<FactionTrend> = emptyList(),
    podiums: List<TournamentPodiumDTO> = emptyList(),
) {
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(selectedGameSystem.displayName, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            selectedCountryCode?.let { code ->
                InputChip(
                    selected = true,
                    enabled = !countryPickerLocked,
                    onClick = { onCountryClick(null, null) },
                    label = { Text(selectedCountryDisplayName ?: code) },
                    trailingIcon = { if (!countryPickerLocked) Icon(Icons.Default.Close, contentDescription = "Clear country") },
                )
            }
        }
        SingleChoiceSegmentedButtonRow {
            listOf(TournamentResultsViewMode.LIST to "Factions", TournamentResultsViewMode.COUNTRIES to "Countries").forEachIndexed { i, (mode, label) ->
                SegmentedButton(
                    selected = mode == viewMode,
                    onClick = { onViewModeSelected(mode) },
                    enabled = mode == TournamentResultsViewMode.LIST || !countryPickerLocked,
                    shape = SegmentedButtonDefaults.itemShape(i, 2),
                    label = { Text(label) },
                )
            }
        }
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Button(onClick = onRetry) { Text("Retry") }
        }
        when (viewMode) {
            TournamentResultsViewMode.LIST -> {
                val total = factions.sumOf { it.games }.coerceAtLeast(1)
                TableRow(listOf("Faction", "Win rate", "Games", "Share"), header = true)
                factions.sortedByDescending { it.winRate }.forEach {
                    TableRow(listOf(it.faction, pct(it.winRate), it.games.toString(), pct(it.games.toFloat() / total)))
                }
                if (!isLoading && error == null && factions.isEmpty()) Text("No results.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (monthlyTrends.isNotEmpty()) SharedSectionHeader("Monthly win rates")
                monthlyTrends.take(8).forEach { TrendRow(it) }
                if (podiums.isNotEmpty()) SharedSectionHeader("Latest podiums")
                podiums.take(5).forEach { podium ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(podium.eventName, fontWeight = FontWeight.SemiBold)
                            Text(
                                listOfNotNull(podium.date, podium.countryCode?.let(::countryName), "${podium.players} players").joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            podium.placings.forEach { Text("${it.rank}. ${it.player} — ${it.faction}") }
                        }
                    }
                }
            }
            TournamentResultsViewMode.COUNTRIES -> {
                TableRow(listOf("Country", "Events", "Players"), header = true)
                countries.sortedByDescending { it.players }.forEach { country ->
                    val name = countryName(country.countryCode)
                    TableRow(
                        listOf(name, country.events.toString(), country.players.toString()),
                        modifier = Modifier.clickable(enabled = !countryPickerLocked) { onCountryClick(country.countryCode, name) },
                    )
                }
            }
        }
    }
}

private fun countryName(code: String) = CountryDisplayNames.englishNameFor(code) ?: code

private fun pct(share: Float) = "%.1f%%".format(share * 100)

@Composable
private fun TableRow(cells: List<String>, header: Boolean = false, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        cells.forEachIndexed { i, text ->
            Text(
                text,
                fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.weight(if (i == 0) 2f else 1f),
            )
        }
    }
}

/** A faction's monthly win rates as a line over a 50% guide. */
@Composable
private fun TrendRow(trend: FactionTrend) {
    val line = MaterialTheme.colorScheme.primary
    val guide = MaterialTheme.colorScheme.outline
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(trend.faction, modifier = Modifier.weight(2f))
        Canvas(Modifier.weight(3f).height(32.dp)) {
            drawLine(guide, Offset(0f, size.height / 2), Offset(size.width, size.height / 2))
            val points = trend.months.mapIndexed { i, m ->
                Offset(size.width * i / (trend.months.size - 1).coerceAtLeast(1), size.height * (1 - m.winRate))
            }
            points.zipWithNext { a, b -> drawLine(line, a, b, strokeWidth = 3f) }
            points.singleOrNull()?.let { drawCircle(line, 3f, it) }
        }
        Text(trend.months.lastOrNull()?.let { pct(it.winRate) }.orEmpty(), modifier = Modifier.width(64.dp).padding(start = 8.dp))
    }
}
