/*
 * Draws one lazy-list row for a detachment affinity, taken by index from the shared items list.
 * The row shows the name, the share as a whole percentage and the army counts, then a full-width
 * bar of armiesWithUnit over detachmentArmies, and a divider closes it.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.SharedThemedDivider
import com.selvivia.forcescore.meta.viewmodels.UnitDetachmentAffinity

/**
 * Detachment affinity row: detachment name, unit share, army counts
 * and a progress bar, followed by a divider.
 */
class MetaUnitDetachmentAffinityItem(private val items: List<Any?>) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The element at index must be a UnitDetachmentAffinity; any other type, including null,
        // makes this cast throw.
        val affinity = items[index] as UnitDetachmentAffinity
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name all width the two count texts leave, so those texts
                // sit at the right edge.
                Text(
                    affinity.name,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                // Share is scaled to percent and rounded to no decimals, so 0.456 shows as 46%.
                Text(
                    "${"%.0f".format(affinity.share * 100)}%",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    " · ${affinity.armiesWithUnit}/${affinity.detachmentArmies}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            // The bar uses the counts, not share; zero detachment armies gives 0 instead of NaN
            // from 0/0, and 3 of 12 gives 0.25.
            LinearProgressIndicator(
                progress = {
                    if (affinity.detachmentArmies == 0) 0f
                    else affinity.armiesWithUnit.toFloat() / affinity.detachmentArmies.toFloat()
                },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }
        SharedThemedDivider()
    }

}
