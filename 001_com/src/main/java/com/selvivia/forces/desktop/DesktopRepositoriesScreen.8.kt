package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.SharedGameSystemCircleBadge
import com.selvivia.forcescore.repository.RepositoryVersionHistory
import com.selvivia.forcescore.repository.UpdateCheckResult
import com.selvivia.forcescore.viewmodels.RepositoryFork
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemStatus
import com.selvivia.forcesmodels.repository.RepositoryGameSystem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Card for one installed game system: badge, name, fork, version and last-updated lines,
// update state, and a menu with the delete action.
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun InstalledGameSystemRow(
    entry: RepositoryGameSystem,
    gameSystem: GameSystem?,
    status: GameSystemStatus?,
    forkInfo: RepositoryFork?,
    badgeShape: Shape,
    isUpdating: Boolean,
    updateProgress: Float,
    updateResult: UpdateCheckResult?,
    onUpdate: () -> Unit,
    onDelete: () -> Unit,
) {
    // The menu state is remembered per row and starts closed. It resets whenever the row leaves
    // composition.
    var showMoreMenu by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
        shape = MaterialTheme.shapes.large,
    ) {
          Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // The badge and its spacer appear only when gameSystem is known. Otherwise the text
            // starts at the card's inner padding.
            if (gameSystem != null) {
                SharedGameSystemCircleBadge(
                    gameSystem = gameSystem,
                    size = 36.dp,
                    shape = badgeShape,
                )
                Spacer(Modifier.width(12.dp))
            }

              // weight(1f) gives the text column all remaining width, which keeps the update and
              // menu buttons pinned to the end.
              Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entry.displayName,
                    color = if (status == GameSystemStatus.unsupported)
                        MaterialTheme.colorScheme.outline
                    else
                        MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    if (forkInfo != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.CallSplit,
                                contentDescription = "Fork",
                                modifier = Modifier.size(11.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            // A null or blank tag drops the parentheses, giving "Fork: name"
                            // rather than "Fork: name ()".
                            val forkLabel = if (!forkInfo.tag.isNullOrBlank())
                                "Fork: ${forkInfo.displayName} (${forkInfo.tag})"
                            else
                                "Fork: ${forkInfo.displayName}"
                            Text(
                                text = forkLabel,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Label,
                            contentDescription = "Version",
                            modifier = Modifier.size(11.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = RepositoryVersionHistory.installedLabel(
                                entry.version.name, entry.repository.commitSha,
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    entry.repository.lastUpdated?.let { ts ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.DateRange,
                                contentDescription = "Last Updated",
                                modifier = Modifier.size(11.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            // ts is passed to Date as epoch milliseconds and formatted in the
                            // default locale and time zone, for example "Mar 4, 2024". A new
                            // formatter is built on each recomposition, so none is shared between
                            // rows. When lastUpdated is null the whole row is omitted.
                            Text(
                                text = SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(ts)),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                  // While updating, the progress bar replaces the update-available text. The
                  // trailing area checks the same condition in the same order, so the text and the
                  // button are never shown together with progress.
                  if (isUpdating) {
                      Spacer(Modifier.height(4.dp))
                      // The indicator reads updateProgress as a fraction, where 0 is empty and 1
                      // is full.
                      LinearWavyProgressIndicator(
                          progress = { updateProgress },
                          modifier = Modifier.fillMaxWidth(),
                      )
                  } else if (updateResult?.hasUpdate == true) {
                      // Exact match on this string turns a commit-only update into a readable
                      // label. Any other value, including different wording of the same message,
                      // is shown verbatim after "Update available: ".
                      val availText = if (updateResult.availableVersion == "new commits available")
                          "Update available: newer data files"
                      else
                          "Update available: ${updateResult.availableVersion}"
                      Text(
                          text = availText,
                          color = MaterialTheme.colorScheme.primary,
                          style = MaterialTheme.typography.labelSmall,
                      )
                  }

                // Only statuses other than complete and experimental get a warning line, and a
                // null status shows none. The orange is a fixed colour, so it does not follow the
                // theme.
                if (status != GameSystemStatus.complete
                    && status != GameSystemStatus.experimental
                    && status != null) {
                    Text(
                        text = status.title(),
                        color = Color(0xFFFFA500),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

              // The update button is hidden while an update runs, so onUpdate cannot be triggered
              // again mid-update.
              if (isUpdating) {
                  CircularProgressIndicator(
                      modifier = Modifier.size(20.dp).padding(2.dp),
                      strokeWidth = 2.dp,
                  )
              } else if (updateResult?.hasUpdate == true) {
                  IconButton(onClick = onUpdate) {
                      Icon(
                          Icons.Filled.CloudDownload,
                          contentDescription = "Update",
                          tint = MaterialTheme.colorScheme.primary,
                          modifier = Modifier.size(18.dp),
                      )
                  }
              }

              // The Box anchors the dropdown to the more button, so the menu opens next to it.
              Box(contentAlignment = Alignment.TopStart) {
                  IconButton(onClick = { showMoreMenu = true }) {
                      Icon(Icons.Filled.MoreVert, contentDescription = "More")
                  }
                  // The menu item sets showMoreMenu to false before onDelete, so the menu is
                  // closed even if the row stays composed after the delete.
                  DropdownMenu(expanded = showMoreMenu, onDismissRequest = { showMoreMenu = false }) {
                      DropdownMenuItem(
                          text = { Text("Delete ${entry.displayName}") },
                          onClick = {
                              showMoreMenu = false
                              onDelete()
                          },
                      )
                  }
              }
          }
    }
}
