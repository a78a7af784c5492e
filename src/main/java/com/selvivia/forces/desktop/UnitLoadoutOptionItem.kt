/*
 * Adds a lazy-list section with one entry per UnitLoadoutOptionDTO, in list order. It is an
 * extension on LazyListScope, so it is called from a lazy list's content block. One fraction,
 * percentOfArmiesWithUnit, feeds both the rounded percent label and the bar fill.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.SharedThemedDivider
import com.selvivia.forcescore.meta.models.UnitLoadoutOptionDTO

// One row per loadout option: name, share of armies in percent, a progress bar and a divider.
internal fun LazyListScope.unitLoadoutOptionItems(
    items: List<UnitLoadoutOptionDTO>
) {
    // No key is given, so entries are identified by position, and an empty list adds nothing.
    items(items) { option ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f makes the name take the leftover width, which pushes the percent to
                // the right edge.
                Text(
                    text = option.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The fraction is scaled to percent and rounded with no decimals, so 0.456 shows
                // as "46%".
                Text(
                    text = "${"%.0f".format(option.percentOfArmiesWithUnit * 100f)}%",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            LinearProgressIndicator(
                progress = { option.percentOfArmiesWithUnit },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                trackColor = MaterialTheme.colorScheme.surfaceVariant
            )
        }
        // The divider is outside the padded Column and follows every entry, including the last.
        SharedThemedDivider()
    }
}
