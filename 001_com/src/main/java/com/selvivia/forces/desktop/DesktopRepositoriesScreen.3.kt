package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.repository.RepositoryVersionOption
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.toComposeShape
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import org.koin.compose.koinInject

/**
 * Card for one game-system repository in the available list; the whole card opens it, and
 * installed entries are drawn dimmed and flat.
 */
@Composable
private fun AvailableGameSystemRow(
    gameSystem: GameSystemRepository,
    isDownloading: Boolean,
    downloadProgress: Float,
    alreadyInstalled: Boolean,
    usesCommits: Boolean = false,
    versionOptions: List<RepositoryVersionOption>? = null,
    isLoadingVersions: Boolean = false,
    onLoadVersions: () -> Unit = {},
    onSelectVersion: (RepositoryVersionOption) -> Unit = {},
    onReinstall: () -> Unit = {},
    onClick: () -> Unit
) {
    // Held with remember so the menu's open state survives recomposition; it resets to closed when
    // the row leaves composition.
    val showActionsMenu = remember { mutableStateOf(false) }
    val settingsRepository: SettingsRepository = koinInject()
    // Collected as state so the badge reshapes as soon as the thumbnail-shape setting changes.
    val thumbnailShapeName = settingsRepository.getThumbnailShape().collectAsState()
    // The setting holds the enum constant's name
    val badgeShape = ThumbnailShape.valueOf(thumbnailShapeName.value).toComposeShape()

    // Clicks are ignored while isDownloading is true.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isDownloading, onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (alreadyInstalled) {
                // Translucent surfaceVariant plus zero elevation marks rows that are already
                // installed.
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
            } else {
                MaterialTheme.colorScheme.surface
            }
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (alreadyInstalled) 0.dp else 1.dp
        )
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed 48dp badge, clipped to the user's chosen thumbnail shape and coloured by
            // system id.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(badgeShape)
                    .background(getSystemColor(gameSystem.id)),
                contentAlignment = Alignment.Center
            ) {
                // White text is drawn on the coloured badge background, whatever the theme.
                Text(
                    text = gameSystem.repositoryShortName,
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White
                )
            }

            Spacer(Modifier.width(16.dp))

            // weight(1f) gives the text column all leftover width, keeping the menu and download
            // button at the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = gameSystem.repositoryName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = gameSystem.displayName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = if (alreadyInstalled) {
                        "Click for info, large images or available version upgrades"
                    } else {
                        "Click for info, large images or to install this repository"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                )
            }

            Spacer(Modifier.width(8.dp))

            // Only "lemmings" repositories get the actions menu; other types show just the
            // download button.
            if (gameSystem.repositoryTypeId == "lemmings") {
                IconButton(onClick = { showActionsMenu.value = true }) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "Actions",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                DropdownMenu(
                    expanded = showActionsMenu.value,
                    onDismissRequest = { showActionsMenu.value = false }
                ) {
                    DropdownMenuItem(
                        leadingIcon = {
                            Icon(Icons.Default.Refresh, contentDescription = null)
                        },
                        text = {
                            Text(if (alreadyInstalled) "Re-install..." else "Install...")
                        },
                        onClick = {
                            showActionsMenu.value = false
                            onReinstall()
                        }
                    )
                }
            }

            // Shown on every row, downloading or not.
            DownloadButton(
                isDownloading = isDownloading,
                progress = downloadProgress
            )
        }
    }
}
