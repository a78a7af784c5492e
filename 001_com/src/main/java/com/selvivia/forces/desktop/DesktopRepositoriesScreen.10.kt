package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.SharedGameSystemCircleBadge
import com.selvivia.forcescore.viewmodels.GameSystemRepository

/**
 * One row for a game system repository. The caller owns showActionsMenu, so the menu's open state
 * survives recomposition.
 */
@Composable
private fun ColumnScope.AvailableGameSystemRowContent(
    gameSystem: GameSystemRepository,
    badgeShape: androidx.compose.ui.graphics.Shape,
    isDownloading: Boolean,
    alreadyInstalled: Boolean,
    downloadProgress: Float,
    onLoadVersions: () -> Unit,
    isLoadingVersions: Boolean,
    versionOptions: List<GameSystemVersionOption>?,
    showActionsMenu: MutableState<Boolean>,
    onReinstall: () -> Unit,
    usesCommits: Boolean,
    onSelectVersion: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SharedGameSystemCircleBadge(
            gameSystem = gameSystem.gameSystem,
            size = 36.dp,
            shape = badgeShape,
        )
        // Weight makes the text column take the leftover width, which keeps the badge and trailing
        // control at their natural sizes.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = gameSystem.displayName,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                color = if (alreadyInstalled) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                        else MaterialTheme.colorScheme.onSurface,
            )
            if (gameSystem.description.isNotEmpty()) {
                Text(
                    text = gameSystem.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (alreadyInstalled) 0.4f else 0.7f),
                )
            }
            val forkCount = gameSystem.forks.size
            // Example: two forks give "<url>  (+2 forks)", one gives "(+1 fork)", and none leaves
            // the bare URL.
            val urlDisplay = gameSystem.githubUrl + if (forkCount > 0) "  (+$forkCount ${if (forkCount == 1) "fork" else "forks"})" else ""
            Text(
                text = urlDisplay,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (alreadyInstalled) 0.4f else 0.6f),
            )
            if (alreadyInstalled) {
                Text(
                    text = "Installed \u00B7 Tap to ${"Reinstall".lowercase()}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
                )
            }
            if (isDownloading) {
                Spacer(modifier = Modifier.height(4.dp))
                LinearWavyProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                    progress = { downloadProgress },
                )
            }
        }
        when {
            isDownloading -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            alreadyInstalled -> {
                // The Box anchors the dropdown to the arrow button.
                Box(contentAlignment = Alignment.TopStart) {
                    // Versions load at most once per list: skip while a load is running or once
                    // any list exists, even an empty one. The menu opens at once either way, so it
                    // can show the loading state.
                    IconButton(onClick = {
                        if (!isLoadingVersions && versionOptions == null) onLoadVersions()
                        showActionsMenu.value = true
                    }) { Icon(Icons.Filled.ArrowDropDown, contentDescription = "Version options") }
                    DropdownMenu(
                        expanded = showActionsMenu.value,
                        onDismissRequest = { showActionsMenu.value = false },
                        modifier = Modifier.widthIn(min = 360.dp, max = 520.dp),
                    ) {
                        // The menu gets the same open flag so its items can close it themselves.
                        availableGameSystemRowVersionMenu(
                            onReinstall = onReinstall,
                            usesCommits = usesCommits,
                            isLoadingVersions = isLoadingVersions,
                            versionOptions = versionOptions,
                            showActionsMenu = showActionsMenu,
                            onSelectVersion = onSelectVersion,
                        )
                    }
                }
            }
        }
    }
}
