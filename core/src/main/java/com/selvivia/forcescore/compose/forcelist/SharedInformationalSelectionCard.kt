package com.selvivia.forcescore.compose.forcelist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.formatCost
import com.selvivia.forcesmodels.selectionTree
import com.selvivia.forcesmodels.toGeneric
import com.selvivia.forcesmodels.toProfiles
import com.selvivia.forcesmodels.totalCost

/**
 * A roster selection that is not a unit (detachment, enhancement, upgrade): its name and costs,
 * expanding to the profiles and rules of it and everything chosen inside it.
 */
@Composable
fun SharedInformationalSelectionCard(
    selection: SelectionVO,
    modifier: Modifier = Modifier,
    thumbnailShape: Shape = CircleShape,
    initiallyExpanded: Boolean = false,
    onDelete: (() -> Unit)? = null,
) {
    var expanded by rememberSaveable(selection.id) { mutableStateOf(initiallyExpanded) }
    val name = selection.customName?.takeIf { it.isNotBlank() } ?: selection.name
    val details = remember(selection) {
        val tree = selection.selectionTree()
        val costs = tree.flatMap { it.costs }.map { it.name }.distinct()
            .map { it to selection.totalCost(it) }.filter { it.second != 0.0 }
            .joinToString(" · ") { (costName, value) -> "${formatCost(value)} $costName" }
        val texts = tree.flatMap { it.profiles }.toProfiles().map { it.name to it.text } +
            tree.flatMap { it.rules }.filterNot { it.hidden }.map { it.toGeneric() }.distinctBy { it.name }.map { it.name to it.value }
        costs to texts
    }
    Card(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(36.dp).clip(thumbnailShape).background(MaterialTheme.colorScheme.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (details.first.isNotEmpty()) {
                    Text(details.first, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
            }
            onDelete?.let { IconButton(onClick = it) { Icon(Icons.Default.Delete, contentDescription = "Delete") } }
            Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
        }
        AnimatedVisibility(expanded && details.second.isNotEmpty()) {
            Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                details.second.forEach { (title, text) ->
                    Column {
                        Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                        Text(text, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
