/*
 * Renders one row of a lazy list for each unit's meta statistics: a thumbnail, the name, the share
 * of armies that contain the unit as a percentage and a bar, the average, median and most common
 * amount, and the popular loadouts when there are any. The caller builds the class once with the
 * list, a State holding thumbnails keyed by normalized unit name, a click callback and a thumbnail
 * shape, then calls Item for each index from inside a lazy list item block. Tapping a row hands
 * that row's DTO back to the caller through onOpenUnit.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.SharedThemedDivider
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.meta.models.UnitMetaStatDTO
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.thumbnails.UnitThumbnail

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_bar_chart_24

import org.jetbrains.compose.resources.painterResource

/**
 * Draws one unit's meta stats per list index. thumbnails is read through State, so a changed map
 * recomposes the rows that read it.
 */
internal class MetaArmyDetailStatItem(
    private val items: List<UnitMetaStatDTO>,
    private val thumbnails: State<Map<String, UnitThumbnail>>,
    private val onOpenUnit: (UnitMetaStatDTO) -> Unit,
    private val thumbnailComposeShape: Shape,
) {
    /**
     * Because Item is a member extension on LazyItemScope, a caller needs both a LazyItemScope
     * receiver and this instance in scope, for example with(statItem) { Item(i) } inside
     * items(count).
     */
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Throws if index is outside items, so the caller's item count must equal items.size.
        val item = items[index]
        // Map keys must be stored lowercased and trimmed to match; a unit with no entry gets null
        // thumbnail data, and its name is still passed to the view.
        val thumb = thumbnails.value[item.name.lowercase().trim()]
        // The outer Column stacks the clickable row over its divider, so the divider stays outside
        // the click target.
        Column {
            // clickable comes before padding, so the 10dp vertical padding is part of the tap area
            // as well as the content.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpenUnit(item) }
                        .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the row's own shape is passed through; every row uses the small thumbnail
                // size.
                SharedUnitThumbnailView(
                    thumb?.thumbnailData,
                    unitName = item.name,
                    thumbnailSize = ThumbnailSize.Small,
                    shape = thumbnailComposeShape,
                )
                // weight(1f) gives this column all the width left after the thumbnail and the 12dp
                // gap.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    // The name's weight pushes the percentage to the right edge; a long name takes
                    // up the space, not the percentage.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            item.name,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // percentOfArmiesContaining is a 0–1 fraction: 0.375 shows as "37.5%".
                        // format uses the default locale, so the decimal separator may be a comma.
                        Text(
                            "${"%.1f".format(item.percentOfArmiesContaining * 100f)}%",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // The same fraction drives the bar, so 0.375 fills about three eighths of the
                    // track.
                    LinearProgressIndicator(
                        progress = { item.percentOfArmiesContaining },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp, bottom = 4.dp),
                        trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    )
                    // The three figures read as one line, for example "Avg 1.7 · Med 2 · Commonly
                    // 2".
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null contentDescription marks the icon as decorative. The end padding
                        // is taken from inside the 22dp size, which leaves a gap before the text.
                        Icon(
                            painter = painterResource(Res.drawable.symbol_bar_chart_24),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp).padding(end = 4.dp),
                            tint = MaterialTheme.colorScheme.outline,
                        )
                        // The average keeps one decimal in the default locale, so 1.666 shows as
                        // 1.7.
                        Text(
                            "Avg ${"%.1f".format(item.meanAmount)}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The separators use the outline colour so they look dimmer than the
                        // figures on each side.
                        Text(
                            " · ",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.outline,
                        )
                        // toInt drops any fraction rather than rounding, so a median of 2.5 shows
                        // as Med 2.
                        Text(
                            "Med ${item.medianAmount.toInt()}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            " · ",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.outline,
                        )
                        // This is truncated the same way as the median.
                        Text(
                            "Commonly ${item.mostCommonAmount.toInt()}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // A null or empty list hides the whole "Popular Options" block, heading
                    // included.
                    item.topLoadouts?.takeIf { it.isNotEmpty() }?.let { loadouts ->
                        Column(modifier = Modifier.padding(top = 4.dp)) {
                            // The heading only shows when at least one loadout follows it.
                            Text(
                                text = "Popular Options",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.outline,
                            )
                            // All loadouts go into one Text in list order, joined by the same dot
                            // separator as the figures above, so three loadouts give "a · b · c"
                            // built from their labels.
                            Text(
                                text = loadouts.joinToString(" · ") { metaArmyLoadoutLabel(it) },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            // Drawn after every item, the last one included.
            SharedThemedDivider()
        }
    }
}
