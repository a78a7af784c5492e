package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel

// Repositories screen content: header with update actions, installed repositories
// on the left and available repositories on the right.
@Composable
private fun DesktopRepositoriesContent(
    updateCount: Int,
    updateViewModel: RepositoryManagerViewModel,
    isCheckingUpdates: Boolean,
    installedSystems: androidx.compose.runtime.snapshots.SnapshotStateList<GameSystem>,
    repositoryUpdates: State<Map<String, DesktopRepositoryUpdateInfo>>,
    addViewModel: AddGameSystemViewModel,
    updateDownloadProgress: State<Float?>,
    updatingRepositoryId: MutableState<String?>,
    detailsEntry: MutableState<RowEntry?>,
    deleteConfirmation: MutableState<GameSystem?>,
    isDownloading: State<Boolean>,
    downloadingSystem: State<GameSystemSource?>,
    downloadProgress: State<Float?>,
    versionHistorySystemId: State<String?>,
    versionHistory: State<List<VersionHistoryEntry>>,
    isLoadingVersionHistory: State<Boolean>,
    downgradeConfirmation: MutableState<ForcesPair<String, VersionHistoryEntry>?>,
    reinstallConfirmation: MutableState<String?>,
    pendingGameSystem: MutableState<GameSystem?>,
    forkPickerSystem: MutableState<GameSystem?>,
) {
    // Box stacks its children in call order, so the background must come first to stay behind the
    // header and both panels.
    Box(modifier = Modifier.fillMaxSize()) {
        DesktopDynamicBackgroundView()
        Column(modifier = Modifier.fillMaxSize()) {
            // The header measures first. The row below takes weight(1f), so it gets only the
            // height the header leaves.
            DesktopWindowHeader(
                title = "Repositories",
                rightContent = {
                    DesktopRepositoriesHeaderActions(
                        updateCount = updateCount,
                        updateViewModel = updateViewModel,
                        isCheckingUpdates = isCheckingUpdates,
                        installedSystems = installedSystems,
                    )
                },
            )
            // Side-by-side: installed list (left), available list (right).
            // Each panel has a section label and its own lazy list.
            Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // ── LEFT: Installed ────────────────────────────────────────────────────
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 24.dp, end = 12.dp),
                ) {
                    // Both section labels use the same style and 4.dp top plus 8.dp bottom
                    // padding. This keeps both lists starting at the same height; change both
                    // labels together.
                    Text(
                        text = "INSTALLED",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    )
                    // When nothing is installed, the list is swapped for a centred hint.
                    // fillMaxSize fills the panel's share of the row, which is the height left
                    // under the header.
                    if (installedSystems.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // 0.6 alpha dims the hint below the section label's colour, so it
                            // reads as an empty state rather than a heading.
                            Text(
                                text = "No repositories installed.\nDownload one from the right panel.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // Rows come from a LazyListScope extension, so they are only composed for
                        // items in view. The 8.dp spacing matches the available list so rows in
                        // both panels line up.
                        LazyColumn(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                            rowsDesktopRepositoriesInstalledList(
                                installedSystems      = installedSystems,
                                updateViewModel       = updateViewModel,
                                repositoryUpdates     = repositoryUpdates,
                                updatingRepositoryId  = updatingRepositoryId,
                                addViewModel          = addViewModel,
                                updateDownloadProgress = updateDownloadProgress,
                                detailsEntry          = detailsEntry,
                                deleteConfirmation    = deleteConfirmation,
                            )
                        }
                    }
                }

                // ── FULL-HEIGHT DIVIDER ────────────────────────────────────────────────
                VerticalDivider(
                    modifier = Modifier.fillMaxHeight(),
                )

                // ── RIGHT: Available ───────────────────────────────────────────────────
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp, end = 24.dp),
                ) {
                    Text(
                        text = "AVAILABLE",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    )
                    // The available list is always composed, even with nothing installed. It also
                    // receives installedSystems, so changes to that list recompose both panels.
                    LazyColumn(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                        rowsDesktopRepositoriesAvailableList(
                            addViewModel            = addViewModel,
                            installedSystems        = installedSystems,
                            isDownloading           = isDownloading,
                            downloadingSystem       = downloadingSystem,
                            downloadProgress        = downloadProgress,
                            versionHistorySystemId  = versionHistorySystemId,
                            versionHistory          = versionHistory,
                            isLoadingVersionHistory = isLoadingVersionHistory,
                            downgradeConfirmation   = downgradeConfirmation,
                            reinstallConfirmation   = reinstallConfirmation,
                            pendingGameSystem       = pendingGameSystem,
                            forkPickerSystem        = forkPickerSystem,
                        )
                    }
                }
            }
        }
    }
}
