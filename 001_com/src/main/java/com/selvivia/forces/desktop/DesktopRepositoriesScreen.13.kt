package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import com.selvivia.forcescore.viewmodels.RepositoryFork
import com.selvivia.forcescore.viewmodels.getRepositoryOptions

// Body of the fork picker dialog: a short note and one clickable card for each
// community repository fork of the given game system.
@Composable
private fun RepositoryForkPickerDialogBody(
    gameSystem: GameSystemRepository,
    onSelect: (RepositoryFork) -> Unit,
) {
    // spacedBy puts an 8dp gap between the note and the first card and between cards.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "This game system has multiple community sources. Pick one to download from.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // One card per option, in the order getRepositoryOptions returns them. If it returns none,
        // only the note is shown. A click only hands that fork to onSelect; this body takes no
        // other action.
        getRepositoryOptions(gameSystem).forEach { fork ->
            Card(
                onClick = { onSelect(fork) },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                ),
            ) {
                // The card's inner layout comes from RepositoryForkCardContent.
                RepositoryForkCardContent(fork = fork)
            }
        }
    }
}
