package com.selvivia.forces.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvivia.forcescore.repository.UpdateCheckResult
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.toComposeShape
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.RepositoryFork
import com.selvivia.forcesmodels.repository.RepositoryGameSystem
import org.koin.compose.koinInject

@Composable
private fun InstalledGameSystemRow(
    entry: RepositoryGameSystem,
    forkInfo: RepositoryFork? = null,
    updateResult: UpdateCheckResult? = null,
    isUpdating: Boolean = false,
    updateProgress: Float = 0f,
    onTap: () -> Unit = {},
    onUpdate: () -> Unit = {},
    onDelete: () -> Unit
) {
    // Lookup prefers the canonical name; entries with no gameSystemName are looked up by their
    // display name instead, so a custom name then decides whether a badge is found.
    val gameSystemKey = entry.gameSystemName ?: entry.displayName
    val gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemKey)
    val composingSupport = gameSystem?.composingSupport
    
    // Get thumbnail shape from settings
    val settingsRepository: SettingsRepository = koinInject()
    val thumbnailShapeName by settingsRepository.getThumbnailShape().collectAsState()
    // Kotlin's enum valueOf throws IllegalArgumentException if the stored setting does not exactly
    // match a ThumbnailShape constant name.
    val badgeShape = ThumbnailShape.valueOf(thumbnailShapeName).toComposeShape()
    
    // Kept across recompositions so the menu stays open while state changes. It resets to closed
    // when the row leaves composition.
    var showMoreMenu by remember { mutableStateOf(false) }
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onTap),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 18.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Display display name (custom name if set, otherwise canonical name)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entry.displayName,
                    fontSize = ForcesTheme.typography.h5,
                    fontWeight = ForcesTheme.weights.bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
                
                // Show canonical name if custom name is set
                val canonicalName = entry.gameSystemName
                // The second line appears only when a canonical name exists and differs from the
                // display name. Without a custom name, the name is not shown twice.
                if (canonicalName != null && entry.displayName != canonicalName) {
                    Text(
                        text = canonicalName,
                        fontSize = ForcesTheme.typography.h6,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            
            // Update progress, available update or fork indicator with tooltip
            if (isUpdating) {
                SmallPopTip("Updating...") {
                    // Progress is a fraction from 0 to 1. The size and offset match the update
                    // icon below, so switching between them does not shift the row.
                    CircularProgressIndicator(
                        progress = updateProgress,
                        modifier = Modifier
                            .size(16.dp)
                            .offset(x = (-4).dp, y = (-6).dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            } else if (updateResult?.updateAvailable == true) {
                // Empty categories are skipped. For example, 2 added, 0 updated and 1 deleted
                // gives the header, "  Added: 2 file(s)" and "  Removed: 1 file(s)". If all three
                // lists are empty, only the header line remains.
                val tooltipText = buildString {
                    append("We found the following changes:\n")
                    if (updateResult.filesAdded.isNotEmpty()) {
                        append("  Added: ${updateResult.filesAdded.size} file(s)\n")
                    }
                    if (updateResult.filesUpdated.isNotEmpty()) {
                        append("  Updated: ${updateResult.filesUpdated.size} file(s)\n")
                    }
                    if (updateResult.filesDeleted.isNotEmpty()) {
                        append("  Removed: ${updateResult.filesDeleted.size} file(s)")
                    }
                }
                SmallPopTip(tooltipText) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Update available",
                        tint = Color(0xFF4CAF50),
                        modifier = Modifier
                            .size(16.dp)
                            .offset(x = (-4).dp, y = (-6).dp)
                    )
                }
            } else if (forkInfo != null) {
                SmallPopTip("This repo is a fork in the repository manifest. The name is different from the listed name in the manifest.") {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "Fork",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(ForcesTheme.SIZES.iconSize)
                    )
                }
            }
            
            // Show game system badge if found, otherwise show "Other" badge
            if (gameSystem != null) {
                // The 48x27 badge size matches the "Other" badge, so recognised and unrecognised
                // rows line up.
                GameSystemImage(
                    gameSystem = gameSystem,
                    modifier = Modifier
                        .padding(end = ForcesTheme.spacings.default)
                        .size(width = 48.dp, height = 27.dp)
                        .clip(badgeShape)
                )
                
                // Show support badge icon
                composingSupport?.let { support ->
                    SmallPopTip(GameSystemStatusUtils.getDisplayText(support)) {
                        // If getIcon returns null, the tooltip wraps no content and nothing is
                        // drawn.
                        GameSystemStatusUtils.getIcon(support)?.let { icon ->
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                tint = Color.Green,
                                modifier = Modifier.size(ForcesTheme.SIZES.iconSize)
                            )
                        }
                    }
                }
            } else {
                // Show "Other" badge for unrecognized game systems
                Surface(
                    modifier = Modifier
                        .padding(end = ForcesTheme.spacings.default)
                        .size(width = 48.dp, height = 27.dp),
                    shape = badgeShape,
                    color = Color.Transparent,
                    contentColor = MaterialTheme.colorScheme.primary,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp
                ) {
                    // A transparent Surface with no elevation gives the text the same clipped
                    // shape as the image badge, without a background.
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "Other",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
            
            // More menu button (always show)
            Box {
                IconButton(onClick = { showMoreMenu = true }) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "More options",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                DropdownMenu(
                    expanded = showMoreMenu,
                    onDismissRequest = { showMoreMenu = false }
                ) {
                    // Show update options if source repository is available
                    if (entry.sourceRepositoryUrl != null && entry.sourceRepositoryUrl != "local://imported") {
                        // Only show "Apply Update" if update is available
                        if (updateResult?.updateAvailable == true) {
                            // The label uses the selected release's tag when there is one,
                            // otherwise "Apply Update".
                            DropdownMenuItem(
                                text = { Text("Apply ${updateResult.selectedRelease?.tagName ?: "Update"}") },
                                onClick = {
                                    showMoreMenu = false
                                    onUpdate() // Triggers the update
                                }
                            )
                        }
                        // The divider is shown for every entry with a remote source, even when no
                        // update item sits above it.
                        HorizontalDivider()
                    }
                    // Always show Delete option
                    DropdownMenuItem(
                        text = { Text("Delete Repository") },
                        onClick = {
                            showMoreMenu = false
                            onDelete()
                        }
                    )
                }
            }
        }
    }
}
