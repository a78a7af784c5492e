package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.viewmodels.RepositoryFork

// Card content for one fork in the fork picker: name, optional tag badge, summary and URL.
@Composable
private fun ColumnScope.RepositoryForkCardContent(fork: RepositoryFork) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(fork.displayName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // A null tag drops both the 8dp spacer and the badge, leaving no trailing gap after
            // the name.
            fork.tag?.let { tag ->
                Spacer(modifier = Modifier.width(8.dp))
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                    contentColor = MaterialTheme.colorScheme.primary,
                ) {
                    RepositoryForkTagBadge(tag)
                }
            }
        }
        // A blank summary skips its spacer as well, so no empty 4dp gap is left above the URL.
        if (fork.summary.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                fork.summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // This 2dp gap is always present, even when the summary is hidden.
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            fork.githubUrl.removePrefix("https://"),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
