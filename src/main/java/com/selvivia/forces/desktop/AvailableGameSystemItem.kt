/*
 * Renders one entry of a lazy list of available game systems by picking the repository at index,
 * matching it against the installed systems and handing a row composable its derived state.
 * Download and version-history state arrive as single values shared by the whole list, so each
 * item narrows them to its own system by comparing ids. The callbacks are wrapped so the row can
 * fire them without knowing which system or installed entry it belongs to.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selvivia.forcescore.repository.RepositoryVersionHistory
import com.selvivia.forcescore.repository.RepositoryVersionOption
import com.selvivia.forcescore.viewmodels.GameSystemCatalog
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

@Composable
fun LazyItemScope.AvailableGameSystemItem(
    items: List<GameSystemRepository>,
    installedSystems: List<RepositoryGameSystem>,
    isDownloading: Boolean,
    downloadingSystem: String?,
    downloadProgress: Float,
    versionHistorySystemId: String?,
    versionHistory: List<RepositoryVersionOption>?,
    isLoadingVersionHistory: Boolean,
    onInstall: (GameSystemRepository, RepositoryGameSystem?) -> Unit,
    onShowDowngradeConfirmation: (GameSystemRepository, RepositoryVersionOption) -> Unit,
    onShowReinstallConfirmation: (GameSystemRepository) -> Unit,
    onShowEditDialog: (GameSystemRepository) -> Unit,
    onShowForkPicker: (GameSystemRepository) -> Unit,
    index: Int,
    onLoadVersions: (GameSystemRepository, RepositoryGameSystem?) -> Unit = { _, _ -> },
) {
        // index must lie within items; the lazy list supplies it for each position.
        val system = items[index]
        val installedEntry = GameSystemCatalog.installedEntryFor(system, installedSystems.toList())
        
        val isInstalled = installedEntry != null
        // The bar shows only while a download is active and targets this system; with
        // downloadingSystem "b", row "a" gets false.
        val showProgress = isDownloading && downloadingSystem == system.id
        // Other rows report zero progress, so a value from another system's download never shows
        // here.
        val progress = if (downloadingSystem == system.id) downloadProgress else 0f
        // Gets null as the version name when the system is not installed.
        val usesCommits = RepositoryVersionHistory.usesCommits(installedEntry?.version?.name)
        // Version history belongs to one system at a time; every other row receives null instead
        // of that list.
        val recentCommits = if (versionHistorySystemId == system.id) versionHistory else null
        val isLoadingVersions = isLoadingVersionHistory && versionHistorySystemId == system.id

        val onInstallAction = { onInstall(system, installedEntry) }
        val onDowngradeAction = { version: RepositoryVersionOption -> onShowDowngradeConfirmation(system, version) }
        val onReinstallAction = { onShowReinstallConfirmation(system) }
        val onManageAction = {
            if (isInstalled && !isDownloading) onShowForkPicker(system) else onShowEditDialog(system)
        }
        AvailableGameSystemRow(
            gameSystem = system,
            isDownloading = showProgress,
            downloadProgress = progress,
            alreadyInstalled = isInstalled,
            usesCommits = usesCommits,
            versionOptions = recentCommits,
            isLoadingVersions = isLoadingVersions,
            onSelectVersion = onDowngradeAction,
            onLoadVersions = { onLoadVersions(system, installedEntry) },
            onReinstall = if (isInstalled) onReinstallAction else onManageAction,
            onClick = onInstallAction
        )
}
