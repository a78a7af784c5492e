/*
 * Renders one entry of a lazy list of unit pairings, and the class is itself the `(LazyItemScope,
 * Int)` composable item lambda. For the given index it looks up that pairing's thumbnail in a
 * shared state map and lays out the thumbnail, the name, a percentage, an optional multiplier, the
 * armies value and a progress bar. A divider follows each entry, and clicking the entry passes its
 * pairing to `onOpenUnit`.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
import com.selvivia.forcescore.meta.viewmodels.UnitPairing
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.thumbnails.UnitThumbnail

/**
 * Reading `.value` during composition subscribes the calling composable to this State, so
 * replacing the thumbnail map recomposes visible rows.
 */
private fun thumbnailsOf(
    thumbnailsState: State<Map<String, UnitThumbnail>>
): Map<String, UnitThumbnail> = thumbnailsState.value

internal class MetaUnitDetailItemContent(
    val items: List<UnitPairing>,
    val onOpenUnit: (UnitPairing) -> Unit,
    val thumbnailShape: Shape,
    val thumbnailsState: State<Map<String, UnitThumbnail>>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        // `idx` must be a valid index into `items`; an index outside it throws
        // `IndexOutOfBoundsException`.
        val unit = items[idx]
        val unitName = unit.name
        // `clickable` comes before `padding`, so the click target also covers the 8dp vertical
        // padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { onOpenUnit(unit) })
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A name with no matching key yields a null thumbnail, so a name of " Foo "
                // matches only the key "foo".
                val thumbnails =
                    thumbnailsOf(thumbnailsState)
                // Thumbnails are keyed by the lowercased, trimmed unit name
                val thumbnail =
                    thumbnails[
                        unitName
                            .lowercase()
                            .trim()
                    ]
                // When no thumbnail entry exists, null is passed as `thumbnailData`.
                SharedUnitThumbnailView(
                    thumbnailData = thumbnail
                        ?.thumbnailData,
                    unitName = unitName,
                    size = ThumbnailSize.Small,
                    shape = thumbnailShape
                )
                // Weight 1 gives this column all the width left after the thumbnail and the 12dp
                // spacing.
                Column(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weighted name takes up the free width, which pushes the stat texts
                        // to the row's right edge.
                        Text(
                            text = unitName,
                            modifier = Modifier
                                .weight(1f),
                            style = MaterialTheme
                                .typography
                                .bodyMedium
                        )
                        // `conditional` is treated as a fraction and rounded to a whole percent,
                        // so 0.42 shows as "42%". `String.format` uses the default locale.
                        Text(
                            text = String.format("%.0f", unit.conditional * 100) + "%",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme
                                .typography
                                .bodySmall
                        )
                        val liftMultiplier = unit.liftMultiplier
                        if (liftMultiplier != null) {
                            // The multiplier shows one decimal, so 2.0 shows as " · 2.0×". Some
                            // locales use a comma separator, and the segment is omitted when the
                            // value is null.
                            Text(
                                text =
                                    " \u00B7 " + String.format("%.1f", liftMultiplier) + "\u00D7",
                                color =
                                    MaterialTheme
                                        .colorScheme
                                        .onSurfaceVariant,
                                style =
                                    MaterialTheme
                                        .typography
                                        .bodySmall
                            )
                        }
                        // `armies` is joined in via its string form after a middle-dot separator.
                        Text(
                            text = " \u00B7 " + unit.armies,
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The bar uses the same `conditional` fraction as the percent text, so both
                    // show one value.
                    LinearProgressIndicator(
                        progress = {
                            unit.conditional
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                }
            }
        }
        // The divider sits outside the clickable Column, so it is not part of the click target. It
        // is drawn after every item, including the last.
        SharedThemedDivider()
    }
}
