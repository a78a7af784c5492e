package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.repository.RepositoryVersionHistory
import com.selvivia.forcescore.repository.RepositoryVersionOption
import com.selvivia.forcescore.repository.UpdateCheckResult
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel
import com.selvivia.forcescore.viewmodels.RepositoryViewModel
import com.selvivia.forcesmodels.GameSystemStatus
import com.selvivia.forcesmodels.repository.RepositoryGameSystem
import kotlin.math.absoluteValue
import org.koin.compose.koinInject

/** One installed game system; while another repository updates, its update is not offered. */
@Composable
internal fun InstalledSystemCard(
    entry: RepositoryGameSystem,
    updateResult: UpdateCheckResult?,
    isUpdating: Boolean,
    updateProgress: Float,
    updateInProgress: Boolean,
    onDetails: () -> Unit,
    onDelete: () -> Unit,
    onUpdate: () -> Unit,
) = InstalledGameSystemRow(
    entry = entry,
    updateResult = updateResult.takeUnless { updateInProgress },
    isUpdating = isUpdating,
    updateProgress = updateProgress,
    onTap = onDetails,
    onUpdate = onUpdate,
    onDelete = onDelete,
)

/** An installed row of the list helpers, drawn by [InstalledRepositoryItemContent]. */
@Composable
internal fun LazyItemScope.InstalledSystemItemContent(
    system: RepositoryGameSystem,
    updateViewModel: RepositoryManagerViewModel,
    repositoryUpdates: State<Map<String, UpdateCheckResult>>,
    updatingRepositoryId: MutableState<String?>,
    addViewModel: AddGameSystemViewModel,
    updateDownloadProgress: State<Float>,
    detailsEntry: MutableState<RepositoryGameSystem?>,
    deleteConfirmation: MutableState<RepositoryGameSystem?>,
) = InstalledRepositoryItemContent(
    listOf(system), updateViewModel, repositoryUpdates, updatingRepositoryId, addViewModel, updateDownloadProgress,
    detailsEntry, deleteConfirmation,
)(this, 0)

/** An available row: a click installs (or asks to reinstall, or to pick a fork) through the action classes. */
@Composable
internal fun LazyItemScope.AvailableSystemItemContent(
    system: GameSystemRepository,
    installedSystems: List<RepositoryGameSystem>,
    addViewModel: AddGameSystemViewModel,
    isDownloading: State<Boolean>,
    downloadingSystem: State<String?>,
    downloadProgress: State<Float>,
    versionHistorySystemId: State<String?>,
    versionHistory: State<List<RepositoryVersionOption>?>,
    isLoadingVersionHistory: State<Boolean>,
    downgradeConfirmation: MutableState<Pair<GameSystemRepository, RepositoryVersionOption>?>,
    reinstallConfirmation: MutableState<GameSystemRepository?>,
    pendingGameSystem: MutableState<GameSystemRepository?>,
    forkPickerSystem: MutableState<GameSystemRepository?>,
) {
    val install = { gameSystem: GameSystemRepository, installed: RepositoryGameSystem? ->
        InstallAction(
            installed != null, gameSystem, addViewModel, isDownloading, reinstallConfirmation, pendingGameSystem, forkPickerSystem,
        ).invoke()
    }
    AvailableGameSystemItem(
        items = listOf(system),
        installedSystems = installedSystems,
        isDownloading = isDownloading.value,
        downloadingSystem = downloadingSystem.value,
        downloadProgress = downloadProgress.value,
        versionHistorySystemId = versionHistorySystemId.value,
        versionHistory = versionHistory.value,
        isLoadingVersionHistory = isLoadingVersionHistory.value,
        onInstall = install,
        onShowDowngradeConfirmation = { gameSystem, option -> DowngradeSelectionAction(gameSystem, isDownloading, downgradeConfirmation)(option) },
        onShowReinstallConfirmation = { ReinstallAction(it, isDownloading, reinstallConfirmation)() },
        onShowEditDialog = { install(it, null) },
        onShowForkPicker = { forkPickerSystem.value = it },
        index = 0,
        onLoadVersions = { gameSystem, installed -> LoadVersionHistoryAction(addViewModel, gameSystem, installed)() },
    )
}

/** A plain tooltip over [content]. */
@Composable
internal fun SmallPopTip(text: String, content: @Composable () -> Unit) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(text) } },
        state = rememberTooltipState(),
        content = content,
    )
}

/** The download mark of an available row, or its progress ring while it downloads. */
@Composable
internal fun DownloadButton(isDownloading: Boolean, progress: Float) {
    if (isDownloading) {
        CircularProgressIndicator(progress = { progress }, modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.Download, contentDescription = "Download", tint = MaterialTheme.colorScheme.primary)
    }
}

/** A stable badge colour per repository id. */
internal fun getSystemColor(id: String): Color = ColorPalette.getColor(id.hashCode().absoluteValue)

/** Text and icon of how well the roster editor supports a game system. */
internal object GameSystemStatusUtils {
    fun getDisplayText(status: GameSystemStatus): String = status.title()

    /** A check for full support, a warning below experimental, none for experimental. */
    fun getIcon(status: GameSystemStatus): ImageVector? = when {
        status == GameSystemStatus.complete -> Icons.Default.CheckCircle
        status > GameSystemStatus.experimental -> Icons.Default.Warning
        else -> null
    }
}

@Composable
internal fun DeleteLabel() = Text("Delete")

@Composable
internal fun DowngradeConfirmLabel() = Text("Install anyway")

@Composable
internal fun DowngradeCancelLabel() = Text("Cancel")

@Composable
internal fun ReinstallConfirmLabel() = Text("Yes")

@Composable
internal fun ReinstallCancelLabel() = Text("No")

/** An installed game system's source, version and catalogues; with Pro a catalogue can be saved to Downloads. */
@Composable
internal fun DesktopRepositoryDetailsDialog(entry: RepositoryGameSystem, onDismiss: () -> Unit) {
    val repositoryHelper: RepositoryHelper = koinInject()
    val viewModel = remember(entry) { RepositoryViewModel(repositoryHelper, entry) }
    val catalogues = remember(entry) { runCatching { viewModel.catalogueNames }.getOrDefault(emptyList()) }
    val saving = viewModel.isLoadingDownload.collectAsState()
    val pro: ProSubscription = koinInject()
    val fileName = remember { mutableStateOf<String?>(null) }
    val menu = remember { mutableStateOf<String?>(null) }
    val showProRequired = remember { mutableStateOf(false) }
    // Each catalogue's menu downloads it for Pro only.
    val item = remember(catalogues) { CataloguesTabItem(catalogues, saving, fileName, menu, pro, viewModel, showProRequired) }
    val savedFile by viewModel.downloadedFile.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(entry.displayName) },
        text = {
            Column(Modifier.widthIn(min = 420.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                entry.gameSystemName?.let { DiagnosticInfoRow("Game system", it) }
                DiagnosticInfoRow("Version", RepositoryVersionHistory.installedLabel(entry.version.name, entry.repository.commitSha))
                entry.repository.githubUrl?.let { DiagnosticInfoRow("Source", it) }
                DiagnosticInfoRow("Folder", entry.repository.url)
                Text(
                    text = "Catalogues (${catalogues.size})",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
                LazyColumn(Modifier.heightIn(max = 240.dp)) { items(catalogues.size) { item(this, it) } }
                if (showProRequired.value) Text("Downloading catalogue files needs Forces Pro.", color = MaterialTheme.colorScheme.error)
                savedFile?.let { Text("Saved to ${it.path}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}
