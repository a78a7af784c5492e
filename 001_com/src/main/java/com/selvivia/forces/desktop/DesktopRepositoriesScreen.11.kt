package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.viewmodels.GameSystemRepository

// Pieces of the repository fork picker dialog: its dismiss button, its header
// and the tag label shown beside a source.

@Composable
private fun ForkPickerDismissButton(onDismiss: () -> Unit) {
    // Only dismisses; no source is picked.
    TextButton(onClick = onDismiss) { Text("Cancel") }
}

@Composable
private fun ForkPickerSourceColumn(gameSystem: GameSystemRepository) {
    Column {
        Text("Choose a source", style = MaterialTheme.typography.headlineSmall)
        // onSurfaceVariant keeps the system name secondary to the headline.
        Text(
            gameSystem.displayName,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ForkPickerTag(tag: String) {
    // The 6dp by 2dp padding is on the Text itself, so it lies inside any background the caller
    // draws behind the tag.
    Text(
        tag,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
