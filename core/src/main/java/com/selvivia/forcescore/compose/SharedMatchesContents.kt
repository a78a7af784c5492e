/*
 * Two dialog bodies that list units matching something: roster units that carry a keyword, and
 * catalogue entries an entity applies to. Both use the same layout, a DialogHeader with a count
 * and the dismiss callback over a LazyColumn of rows, each row holding a weighted text column and
 * a SharedPrimaryCostPill. The keyword list also reads the picture shape from settings. For Pro
 * users it fetches thumbnails from the LocalUnitThumbnailRepository while the list is already on
 * screen, then looks them up per row by normalised unit name.
 */
package com.selvivia.forcescore.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.SharedPrimaryCostPill
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailRepository
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.toComposeShape
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.viewmodels.AvailableUnit
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.formatCost
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The roster's units that have [keyword], each with its cost; a row picks the unit when
 * [onUnitSelected] is given. Pro users see the units' pictures, in the shape set in
 * [settingsRepository] (circles without one).
 */
@Composable
fun SharedKeywordUnitMatchesContent(
    keyword: String,
    matches: List<GenericUnit>,
    onDismiss: () -> Unit,
    onUnitSelected: ((GenericUnit) -> Unit)? = null,
    settingsRepository: SettingsRepository? = null,
    isPro: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // With no settings repository, the shape name comes from a flow that holds Circle's name, so
    // the rows fall back to circular pictures.
    val shapeName by (settingsRepository?.thumbnailShape ?: MutableStateFlow(ThumbnailShape.Circle.name)).collectAsState()
    // A stored name that matches no ThumbnailShape entry also ends in CircleShape instead of
    // failing.
    val shape = ThumbnailShape.entries.firstOrNull { it.name == shapeName }?.toComposeShape() ?: CircleShape
    val repository = LocalUnitThumbnailRepository.current
    // Starts as an empty map and reruns when the matches, the Pro status or the repository change.
    // Until the fetch finishes, and whenever isPro is false or there is no repository, each row
    // gets null picture data.
    val thumbnails by produceState(emptyMap<String, UnitThumbnail>(), matches, isPro, repository) {
        if (isPro && repository != null) {
            // getThumbnails takes one game system name per call, so units are grouped by system
            // first; three units from two systems make two calls. Their entries merge into one
            // map, where a repeated key keeps the later value.
            value = matches.groupBy { it.gameSystem }.flatMap { (system, units) ->
                repository.getThumbnails(units.map { it.name }, system.name).entries
            }.associate { it.key to it.value }
        }
    }
    Column(modifier) {
        DialogHeader("Units with $keyword", "${matches.size} in this roster", onDismiss)
        LazyColumn(contentPadding = PaddingValues(bottom = 12.dp)) {
            items(matches) { unit ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .then(onUnitSelected?.let { select -> Modifier.clickable { select(unit) } } ?: Modifier)
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Looks up by UnitThumbnail.normalizeName(unit.name), not the raw name; a unit
                    // with no entry passes null data to the view.
                    SharedUnitThumbnailView(thumbnails[UnitThumbnail.normalizeName(unit.name)]?.thumbnailData, unit.name, shape = shape)
                    Column(Modifier.weight(1f)) {
                        Text(unit.customName ?: unit.name, style = MaterialTheme.typography.bodyLarge)
                        // The catalogue name appears as a second, muted line only when the unit
                        // has a custom name shown above it.
                        unit.customName?.let { Text(unit.name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                    // A cost of zero or less shows no pill.
                    if (unit.cost > 0) SharedPrimaryCostPill(formatCost(unit.cost))
                }
            }
        }
    }
}

/** The catalogue entries an entity (a rule or keyword) applies to, with their category and cost. */
@Composable
fun SharedForcesEntityMatchesContent(
    entityName: String,
    matches: List<AvailableUnit>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        DialogHeader(entityName, "${matches.size} matching units", onDismiss)
        LazyColumn(contentPadding = PaddingValues(bottom = 12.dp)) {
            items(matches) { unit ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(unit.name, style = MaterialTheme.typography.bodyLarge)
                        unit.categoryName?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                    // Only a null cost hides the pill here; unlike the keyword list, a cost of
                    // zero still shows one.
                    unit.cost?.let { SharedPrimaryCostPill(formatCost(it)) }
                }
            }
        }
    }
}
