package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

/**
 * Header row: title on the left, the update check button with its pending-update badge on the
 * right.
 */
@Composable
private fun RowScope.DesktopHeaderRow(
    updateCount: Int,
    updateViewModel: RepositoryManagerViewModel,
    isCheckingUpdates: Boolean,
    installedSystems: List<RepositoryGameSystem>,
) {
    Text("Repositories", style = MaterialTheme.typography.titleMedium)
    // The weighted spacer takes all leftover width, pushing the badge and button to the row's end.
    // It needs the RowScope receiver.
    Spacer(modifier = Modifier.weight(1f))
    BadgedBox(
        badge = { UpdateBadge(updateCount) }
    ) {
        UpdateButton(
            updateViewModel = updateViewModel,
            isCheckingUpdates = isCheckingUpdates,
            installedSystems = installedSystems,
        )
    }
}

@Composable
private fun BoxScope.UpdateBadge(updateCount: Int) {
    // Only a positive count shows a badge. With zero the button sits in the BadgedBox with no
    // badge.
    if (updateCount > 0) {
        Badge {
            BadgeCount(updateCount)
        }
    }
}

@Composable
private fun BoxScope.UpdateButton(
    updateViewModel: RepositoryManagerViewModel,
    isCheckingUpdates: Boolean,
    installedSystems: List<RepositoryGameSystem>,
) {
    // Disabled while a check is running so checks cannot overlap, and when nothing is installed
    // since there is nothing to check.
    IconButton(
        onClick = { updateViewModel.checkForUpdates() },
        enabled = !isCheckingUpdates && installedSystems.isNotEmpty(),
    ) {
        CheckingIndicator(isCheckingUpdates)
    }
}

@Composable
private fun CheckingIndicator(isCheckingUpdates: Boolean) {
    // The spinner takes the icon's place at the same size, so the button keeps its footprint while
    // checking.
    if (isCheckingUpdates) {
        CircularProgressIndicator(
            modifier = Modifier.size(desktopHeaderIconSize),
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Check for Updates",
            modifier = Modifier.size(desktopHeaderIconSize),
        )
    }
}

/**
 * Values are passed as State holders rather than read here, so each item reads the current map
 * when it composes.
 */
private fun LazyListScope.InstalledSystemItems(
    installedSystems: List<RepositoryGameSystem>,
    updateViewModel: RepositoryManagerViewModel,
    repositoryUpdates: State<Map<String, RepositoryUpdateInfo>>,
    updatingRepositoryId: MutableState<String?>,
    addViewModel: AddGameSystemViewModel,
    updateDownloadProgress: State<Map<String, Float>>,
    detailsEntry: MutableState<String?>,
    deleteConfirmation: MutableState<RepositoryGameSystem?>,
) {
    // Key combines repository URL and system id, since ids may repeat across repositories
    items(
        installedSystems.toList(),
        key = { "${it.repository.url}_${it.id}" },
    ) { system ->
        InstalledSystemItemContent(
            system = system,
            updateViewModel = updateViewModel,
            repositoryUpdates = repositoryUpdates,
            updatingRepositoryId = updatingRepositoryId,
            addViewModel = addViewModel,
            updateDownloadProgress = updateDownloadProgress,
            detailsEntry = detailsEntry,
            deleteConfirmation = deleteConfirmation,
        )
    }
}

/**
 * Fork picker and downgrade, reinstall and pending confirmations are shared MutableState slots
 * that any item may set.
 */
private fun LazyListScope.AvailableSystemItems(
    addViewModel: AddGameSystemViewModel,
    installedSystems: List<RepositoryGameSystem>,
    isDownloading: State<Boolean>,
    downloadingSystem: State<String?>,
    downloadProgress: State<Float>,
    versionHistorySystemId: State<String?>,
    versionHistory: State<List<com.selvivia.forcesmodels.models.GitCommitInfo>?>,
    isLoadingVersionHistory: State<Boolean>,
    downgradeConfirmation: MutableState<GameSystemRepository?>,
    reinstallConfirmation: MutableState<GameSystemRepository?>,
    pendingGameSystem: MutableState<GameSystemRepository?>,
    forkPickerSystem: MutableState<GameSystemRepository?>,
) {
    // Keyed by id alone, so ids must be unique within availableGameSystems. A lazy list rejects
    // duplicate keys at runtime.
    items(
        addViewModel.availableGameSystems,
        key = { it.id },
    ) { system ->
        AvailableSystemItemContent(
            system = system,
            installedSystems = installedSystems,
            addViewModel = addViewModel,
            isDownloading = isDownloading,
            downloadingSystem = downloadingSystem,
            downloadProgress = downloadProgress,
            versionHistorySystemId = versionHistorySystemId,
            versionHistory = versionHistory,
            isLoadingVersionHistory = isLoadingVersionHistory,
            downgradeConfirmation = downgradeConfirmation,
            reinstallConfirmation = reinstallConfirmation,
            pendingGameSystem = pendingGameSystem,
            forkPickerSystem = forkPickerSystem,
        )
    }
}
