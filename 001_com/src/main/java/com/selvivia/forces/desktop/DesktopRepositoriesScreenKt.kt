package com.selvivia.forces.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.repository.DownloadStatus
import com.selvivia.forcescore.repository.RepositoryVersionOption
import com.selvivia.forcescore.repository.UpdateCheckResult
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import com.selvivia.forcescore.viewmodels.RepositoryFork
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

/**
 * Lists every fork of gameSystem as a tappable row. Selecting a row only calls onSelect and does
 * not call onDismiss, so the caller must clear whatever state keeps this dialog shown.
 */
@Composable
private fun RepositoryForkPickerDialog(
    gameSystem: GameSystemRepository,
    onSelect: (RepositoryFork) -> Unit,
    onDismiss: () -> Unit
) {
    // The confirm slot is empty because tapping a fork row is the confirmation. Cancel and an
    // outside dismissal both go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Select Fork for ${gameSystem.name}") },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                // Dividers are drawn only between rows because the first row (idx 0) gets none. An
                // empty forks list leaves a blank body with just the Cancel button.
                itemsIndexed(gameSystem.forks) { idx, fork ->
                    if (idx > 0) HorizontalDivider()
                    // clickable comes before padding, so the tap area includes the 24.dp by 10.dp
                    // padding and not just the text bounds.
                    Text(
                        text = fork.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(fork) }
                            .padding(horizontal = 24.dp, vertical = 10.dp)
                    )
                }
            }
        }
    )
}

// Accessors for the state holders used by the repository screen and its rows.

internal fun readIsDownloading(isDownloading: State<Boolean>): Boolean {
   // Each accessor reads .value at the moment it is called. When called during composition, that
   // read makes the calling scope recompose when the state changes.
   return isDownloading.value
}

internal fun readDownloadProgress(downloadProgress: State<Float>): Float {
   return downloadProgress.value
}

internal fun readDownloadingSystem(downloadingSystem: State<String>): String {
   return downloadingSystem.value
}

private fun readErrorMessage(errorMessage: State<String>): String {
   return errorMessage.value
}

private fun readDownloadComplete(downloadComplete: State<Boolean>): Boolean {
   return downloadComplete.value
}

internal fun readVersionHistory(versionHistory: State<List<RepositoryVersionOption>>): List<RepositoryVersionOption> {
   return versionHistory.value
}

internal fun readIsLoadingVersionHistory(isLoadingVersionHistory: State<Boolean>): Boolean {
   return isLoadingVersionHistory.value
}

internal fun readVersionHistorySystemId(versionHistorySystemId: State<String>): String {
   return versionHistorySystemId.value
}

private fun readUpdateCheckStatus(updateCheckStatus: State<DownloadStatus>): DownloadStatus {
   return updateCheckStatus.value
}

internal fun readRepositoryUpdates(repositoryUpdates: State<Map<String, UpdateCheckResult>>): Map<String, UpdateCheckResult> {
   return repositoryUpdates.value
}

private fun readUpdateDownloadStatus(updateDownloadStatus: State<DownloadStatus>): DownloadStatus {
   return updateDownloadStatus.value
}

internal fun readUpdateDownloadProgress(updateDownloadProgress: State<Float>): Float {
   return updateDownloadProgress.value
}

private fun readUpdateErrorMessage(updateErrorMessage: State<String>): String {
   return updateErrorMessage.value
}

private fun readDeleteConfirmation(deleteConfirmation: MutableState<RepositoryGameSystem?>): RepositoryGameSystem? {
   return deleteConfirmation.value
}

/**
 * Passing null clears the held value. Readers of this state get null afterwards.
 */
internal fun writeDeleteConfirmation(deleteConfirmation: MutableState<RepositoryGameSystem?>,  system: RepositoryGameSystem?) {
   deleteConfirmation.value = system
}

private fun readDetailsEntry(detailsEntry: MutableState<RepositoryGameSystem?>): RepositoryGameSystem? {
   return detailsEntry.value
}

/**
 * Stores the entry to show details for. A null argument clears it.
 */
internal fun writeDetailsEntry(detailsEntry: MutableState<RepositoryGameSystem?>,  system: RepositoryGameSystem?) {
   detailsEntry.value = system
}

private fun readRefreshTrigger(refreshTrigger: MutableState<Int>): Int {
   return refreshTrigger.value
}

private fun writeRefreshTrigger(refreshTrigger: MutableState<Int>,  i: Int) {
   refreshTrigger.value = i
}

internal fun readUpdatingRepositoryId(updatingRepositoryId: MutableState<String?>): String? {
   return updatingRepositoryId.value
}

/**
 * A null argument clears the stored repository id.
 */
internal fun writeUpdatingRepositoryId(updatingRepositoryId: MutableState<String?>,  s: String?) {
   updatingRepositoryId.value = s
}

private fun readForkPickerSystem(forkPickerSystem: MutableState<GameSystemRepository?>): GameSystemRepository? {
   return forkPickerSystem.value
}

internal fun writeForkPickerSystem(forkPickerSystem: MutableState<GameSystemRepository?>,  repository: GameSystemRepository?) {
   forkPickerSystem.value = repository
}

private fun readReinstallConfirmation(reinstallConfirmation: MutableState<GameSystemRepository?>): GameSystemRepository? {
   return reinstallConfirmation.value
}

internal fun writeReinstallConfirmation(reinstallConfirmation: MutableState<GameSystemRepository?>,  repository: GameSystemRepository?) {
   reinstallConfirmation.value = repository
}

private fun readDowngradeConfirmation(downgradeConfirmation: MutableState<Pair<GameSystemRepository, RepositoryVersionOption>?>): Pair<GameSystemRepository, RepositoryVersionOption>? {
   return downgradeConfirmation.value
}

/**
 * The repository and the chosen older version are stored together, so both are always set or
 * cleared as one value.
 */
internal fun writeDowngradeConfirmation(downgradeConfirmation: MutableState<Pair<GameSystemRepository, RepositoryVersionOption>?>,  pair: Pair<GameSystemRepository, RepositoryVersionOption>?) {
   downgradeConfirmation.value = pair
}

private fun readPendingGameSystem(pendingGameSystem: MutableState<GameSystemRepository?>): GameSystemRepository? {
   return pendingGameSystem.value
}

internal fun writePendingGameSystem(pendingGameSystem: MutableState<GameSystemRepository?>,  repository: GameSystemRepository?) {
   pendingGameSystem.value = repository
}

private fun readInstalledThumbnailShapeName(thumbnailShapeName: State<String>): String {
   return thumbnailShapeName.value
}

private fun readShowMoreMenu(showMoreMenu: MutableState<Boolean>): Boolean {
   return showMoreMenu.value
}

private fun writeShowMoreMenu(showMoreMenu: MutableState<Boolean>,  z: Boolean) {
   showMoreMenu.value = z
}

private fun readShowActionsMenu(showActionsMenu: MutableState<Boolean>): Boolean {
   return showActionsMenu.value
}

private fun writeShowActionsMenu(showActionsMenu: MutableState<Boolean>,  z: Boolean) {
   showActionsMenu.value = z
}

private fun readAvailableThumbnailShapeName(thumbnailShapeName: State<String>): String {
   return thumbnailShapeName.value
}

// Content of the badge that shows how many repository updates are available.
@Composable
private fun RowScope.UpdateCountBadgeText(updateCount: Int) {
    // Shows the raw count, for example 3 as "3". No cap or abbreviation is applied to large
    // values.
    Text(
        text = updateCount.toString(),
    )
}
