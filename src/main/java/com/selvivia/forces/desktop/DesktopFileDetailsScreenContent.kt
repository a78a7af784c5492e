/*
 * Builds the desktop File Details view for a loaded roster, either as its own window or embedded
 * as a side panel. FileDetailsWindow wraps DesktopFileDetailsScreen in a themed window, and the
 * screen keeps the selected tab and swaps between two tabs. The Info tab reads size, dates and
 * location from the file system and descriptive fields from the roster. The Insights tab reads
 * from the view model and checks Pro subscription state. Settings and repositories come from Koin,
 * and file system or desktop-integration failures are swallowed, so they show up as hidden rows or
 * do nothing.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.KeyboardDoubleArrowRight
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.compose.components.SharedArmyRankView
import com.selvivia.forcescore.compose.components.SharedFileInfoRow
import com.selvivia.forcescore.compose.components.SharedFilePreviewCard
import com.selvivia.forcescore.compose.components.SharedSectionHeader
import com.selvivia.forcescore.compose.components.SharedSnippetView
import com.selvivia.forcescore.compose.components.SharedThemedDivider
import com.selvivia.forcescore.compose.components.SharedTopKeywordsView
import com.selvivia.forcescore.compose.components.SharedTopTypesView
import com.selvivia.forcescore.compose.components.SharedUnitCompositionView
import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.RosterFileOperations
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.toComposeShape
import com.selvivia.forcescore.utils.FileDateFormat
import com.selvivia.forcescore.viewmodels.FileInfoViewModel
import com.selvivia.forcesmodels.ForceInterface
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.koin.compose.koinInject
import org.koin.java.KoinJavaComponent

/**
 * Opens a resizable window with an initial size of 560 by 700 dp. The screen inside is not
 * embedded, so it shows no collapse button, and onClose is reached through the window's close
 * request.
 */
@Composable
fun FileDetailsWindow(
    force: ForceInterface,
    fileInfoViewModel: FileInfoViewModel?,
    filePath: String?,
    appIcon: Painter,
    isMac: Boolean,
    settingsRepository: SettingsRepository,
    onClose: () -> Unit
) {
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(width = 560.dp, height = 700.dp),
        title = "File Details",
        icon = appIcon,
        resizable = true
    ) {
        // On macOS the content is drawn under a transparent title bar and the native title is
        // hidden. That is why the standalone screen pads its top by 32 dp and draws its own
        // WindowTitle. SideEffect runs after every successful composition, so the properties are
        // set again on each recomposition.
        if (isMac) {
            SideEffect {
                val rootPane = window.rootPane
                rootPane.putClientProperty("apple.awt.fullWindowContent", true)
                rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
                rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
            }
        }
        SyncWindowAppearance(settingsRepository, isMac)
        ForcesTheme(settingsRepository = settingsRepository) {
            DesktopFileDetailsScreen(
                force = force,
                fileInfoViewModel = fileInfoViewModel,
                filePath = filePath,
                onClose = onClose
            )
        }
    }
}

/**
 * Used both inside FileDetailsWindow and embedded in another layout. When isEmbedded is true, the
 * view is a fixed 480 dp wide and fills the height, has no top padding, adds a header row whose
 * button calls onClose, and skips WindowTitle. When it is false, the view fills its space and
 * leaves room for the title bar.
 */
@Composable
fun DesktopFileDetailsScreen(
    force: ForceInterface,
    fileInfoViewModel: FileInfoViewModel?,
    filePath: String?,
    isEmbedded: Boolean = false,
    onClose: () -> Unit
) {
    // Starts on Info and is held only while this composable stays in composition, so reopening the
    // screen returns to the Info tab.
    var selectedTab by remember { mutableStateOf(FileDetailsTab.Info) }

    val containerModifier = if (isEmbedded) {
        Modifier.width(480.dp).fillMaxHeight()
    } else {
        Modifier.fillMaxSize()
    }

    Surface(
        modifier = containerModifier,
        color = MaterialTheme.colorScheme.background
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The 32 dp top inset keeps the tabs clear of the transparent macOS title bar area
            // used by the standalone window.
            Column(modifier = Modifier.fillMaxSize().padding(top = if (isEmbedded) 0.dp else 32.dp)) {
                if (isEmbedded) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, end = 8.dp, top = 16.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = onClose) {
                            Icon(Icons.Outlined.KeyboardDoubleArrowRight, contentDescription = "Collapse details")
                        }
                        Text(
                            "File Details",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // The selected index is the enum ordinal and the tabs are emitted in entries
                // order, so both follow the declaration order of FileDetailsTab. Each tab label is
                // the constant's name, so renaming a constant changes the visible text.
                TabRow(selectedTabIndex = selectedTab.ordinal) {
                    FileDetailsTab.entries.forEach { tab ->
                        Tab(
                            selected = selectedTab == tab,
                            onClick = { selectedTab = tab },
                            text = { Text(tab.name) }
                        )
                    }
                }
                HorizontalDivider()
                when (selectedTab) {
                    FileDetailsTab.Info -> FileInfoTabContent(force = force, filePath = filePath)
                    FileDetailsTab.Insights -> InsightsTabContent(fileInfoViewModel = fileInfoViewModel)
                }
            }
            // WindowTitle is drawn after the column inside the Box, so it is layered above the tab
            // content.
            if (!isEmbedded) {
                WindowTitle("File Details")
            }
        }
    }
}

@Composable
private fun FileInfoTabContent(
    force: ForceInterface,
    filePath: String?,
    modifier: Modifier = Modifier
) {
    // A missing or unreadable file gives 0, and so does a truly empty file. Either way fileSize
    // becomes null and the Size row is hidden.
    val fileSizeBytes = filePath?.let {
        try { Files.size(Paths.get(it)) } catch (_: Exception) { 0L }
    } ?: 0L
    // The platform's own separator splits the path.
    val fileName = filePath?.let { File(it).name } ?: "Unknown"
    val fileSize = if (fileSizeBytes > 0) formatFileSize(fileSizeBytes) else null
    // Only a leading home directory is shortened to "~".
    val home = System.getProperty("user.home") + File.separator
    // Example: with home "/home/u/", the path "/home/u/Docs/a.ros" displays as "~/Docs/a.ros". A
    // path outside home, or null (shown as "Unknown"), is left unchanged.
    val displayLocation = filePath?.let { if (it.startsWith(home)) "~" + File.separator + it.removePrefix(home) else it } ?: "Unknown"
    // Extensions are matched case-insensitively. Every other name, including one with no
    // extension, is labelled as XML.
    val fileType = filePath?.let {
        when {
            it.endsWith(".rosz", ignoreCase = true) -> "BattleScribe Archive (.rosz)"
            it.endsWith(".json", ignoreCase = true) -> "BattleScribe JSON (.json)"
            else -> "BattleScribe XML (.ros)"
        }
    }

    // Read file attributes once for creation and modification dates
    val fileAttributes = filePath?.let {
        // If reading the attributes fails, both the Created and Modified rows disappear together.
        try { Files.readAttributes(Paths.get(it), BasicFileAttributes::class.java) } catch (_: Exception) { null }
    }
    val createdDate = fileAttributes?.creationTime()?.let { formatDesktopDate(it.toMillis()) }
    val modifiedDate = fileAttributes?.lastModifiedTime()?.let { formatDesktopDate(it.toMillis()) }
    val factionCount = force.subdivisions.size
    // Missing roster metadata is shown as "Unknown" rather than hiding the row, unlike the
    // file-system rows above.
    val battlescribeVersion = force.roster.battleScribeVersion ?: "Unknown"
    val gameSystemRevision = force.roster.gameSystemRevision ?: "Unknown"

    val previewTitle = RosterFileOperations.displayName(force.roster.name, filePath?.let { File(it).name })

    val settingsRepository: SettingsRepository = koinInject()
    // Collected as state, so a change to the thumbnail setting recomposes the preview. The stored
    // name must exactly match a ThumbnailShape constant, because it is passed to valueOf below.
    val thumbnailShapeName by settingsRepository.thumbnailShape.collectAsState()
    // Looked up through Koin on every composition, not remembered.
    val rosterMetaRepository = KoinJavaComponent.get<RosterMetaRepository>(RosterMetaRepository::class.java)
    // The lookup is keyed on filePath and restarts when the path changes. The value stays null
    // until the lookup finishes, and a metadata record without a syncedRosterId also counts as not
    // synced, so in both cases the Synced row is absent.
    val syncedMeta by produceState<RosterMetaVO?>(initialValue = null, filePath) {
        value = filePath?.let { rosterMetaRepository.findByPath(it) }?.takeIf { it.syncedRosterId != null }
    }

    // The whole tab scrolls as one unit. The preview card sits outside the padded inner column, so
    // it spans the full width.
    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SharedFilePreviewCard(
            title = previewTitle,
            subtitle = force.gameSystem.displayName,
            gameSystem = force.gameSystem,
            modifier = Modifier.fillMaxWidth(),
            shape = ThumbnailShape.valueOf(thumbnailShapeName).toComposeShape()
        )

        Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            SharedSectionHeader("File")
            SharedFileInfoRow(label = "Name", value = fileName, icon = Icons.Outlined.Description)
            if (fileSize != null) {
                SharedFileInfoRow(label = "Size", value = fileSize, icon = Icons.Outlined.Storage)
            }
            if (fileType != null) {
                SharedFileInfoRow(label = "Type", value = fileType, icon = Icons.Outlined.FileCopy)
            }
            if (createdDate != null) {
                SharedFileInfoRow(label = "Created", value = createdDate, icon = Icons.Outlined.CalendarMonth)
            }
            if (modifiedDate != null) {
                SharedFileInfoRow(label = "Modified", value = modifiedDate, icon = Icons.Outlined.EditCalendar)
            }
            // Always shown, even when the location is "Unknown"; it becomes clickable only when a
            // real path exists.
            LocationFileInfoRow(displayLocation, filePath)
            // Shown only for files linked to a synced roster; a failed push is called out
            // so the row doesn't claim the file is synced.
            syncedMeta?.let { meta ->
                SharedFileInfoRow(
                    label = "Synced",
                    value = if (meta.syncPushFailed) {
                        "Out of sync — recent changes haven't reached your account"
                    } else {
                        "Synced with your Forces account"
                    },
                    icon = Icons.Outlined.Cloud
                )
            }

            Spacer(Modifier.height(16.dp))
            SharedThemedDivider()
            Spacer(Modifier.height(16.dp))

            SharedSectionHeader("BattleScribe")
            SharedFileInfoRow(label = "Version", value = battlescribeVersion, icon = Icons.Outlined.Tag)
            // Read into a local so the null check smart-casts the value for the row below.
            val generatedBy = force.roster.generatedBy
            if (generatedBy != null) {
                SharedFileInfoRow(label = "Generated by", value = generatedBy, icon = Icons.Outlined.Edit)
            }
            SharedFileInfoRow(label = "System", value = force.gameSystem.displayName, icon = Icons.Outlined.SportsEsports)
            SharedFileInfoRow(label = "System Revision", value = gameSystemRevision, icon = Icons.Outlined.Tag)
            // A roster with no subdivisions shows no Factions row instead of showing "0".
            if (factionCount > 0) {
                SharedFileInfoRow(label = "Factions", value = factionCount.toString(), icon = Icons.Outlined.Layers)
            }

            // Notes that are only whitespace are treated as absent, so the Notes section and its
            // dividers are skipped.
            val notes = force.roster.customNotes?.takeIf { it.isNotBlank() }
            if (notes != null) {
                Spacer(Modifier.height(16.dp))
                SharedThemedDivider()
                Spacer(Modifier.height(16.dp))

                SharedSectionHeader("Notes")
                // The theme's notes colour is optional and falls back to onSurfaceVariant. The
                // monospace choice also comes from the extended theme font info.
                val notesColor = MaterialTheme.forcesExtendedColors.notes ?: MaterialTheme.colorScheme.onSurfaceVariant
                val notesFont = if (MaterialTheme.forcesExtendedFontInfo.notesMonospaced) FontFamily.Monospace else FontFamily.Default
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    )
                ) {
                    Text(
                        text = notes,
                        modifier = Modifier.padding(12.dp),
                        color = notesColor,
                        fontFamily = notesFont,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Uses 1024-based units. Kilobytes are truncated by integer division, while megabytes keep one
 * decimal. Examples: 500 gives "500 B", 1536 gives "1 KB", and 1572864 gives "1.5 MB". The decimal
 * separator follows the default locale.
 */
private fun formatFileSize(sizeInBytes: Long): String {
    return when {
        sizeInBytes < 1024 -> "$sizeInBytes B"
        sizeInBytes < 1024 * 1024 -> "${sizeInBytes / 1024} KB"
        else -> "%.1f MB".format(sizeInBytes / (1024 * 1024.0))
    }
}

/**
 * FileDateFormat.relativeOrNull is tried first against the current time. When it returns null, the
 * date is written as abbreviated month, day and four-digit year in the default locale. A new
 * SimpleDateFormat is built on each call.
 */
private fun formatDesktopDate(millis: Long): String {
    val now = System.currentTimeMillis()
    return FileDateFormat.relativeOrNull(millis, now)
        ?: SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(millis))
}

@Composable
private fun LocationFileInfoRow(displayPath: String, filePath: String?) {
    val hasPath = filePath != null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(0.3f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Outlined.FolderOpen,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = "Location",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Text(
            text = displayPath,
            modifier = Modifier
                .weight(0.7f)
                .then(if (hasPath) Modifier.clickable {
                    // The handler is attached only when hasPath is true, so filePath is non-null
                    // here. A bare file name has no parent, so the path itself is opened instead.
                    // Failures such as an unsupported Desktop or a missing directory are ignored
                    // silently.
                    try {
                        val parentDir = File(filePath!!).parentFile ?: File(filePath)
                        Desktop.getDesktop().open(parentDir)
                    } catch (_: Exception) { }
                } else Modifier),
            style = MaterialTheme.typography.bodySmall,
            color = if (hasPath) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            textDecoration = if (hasPath) TextDecoration.Underline else TextDecoration.None,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A null view model shows only a placeholder. Otherwise the sections are stacked in a scrolling
 * column, and each section appears only when it has data. The upsell overlay is layered on top for
 * non-subscribers.
 */
@Composable
private fun InsightsTabContent(
    fileInfoViewModel: FileInfoViewModel?,
    modifier: Modifier = Modifier
) {
    // Insights are a Pro feature: non-subscribers see the panel under a translucent
    // overlay with an upgrade card on top.
    val pro = remember { KoinJavaComponent.get<ProSubscription>(ProSubscription::class.java) }
    // The early return happens before the Box, so the upsell overlay is also skipped when there is
    // no view model.
    if (fileInfoViewModel == null) {
        Column(modifier = modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("No insights available")
        }
        return
    }
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Null insights turn each list into an empty one, so the corresponding headings are
            // skipped rather than shown empty.
            val keywords = fileInfoViewModel.insights?.topKeywords ?: emptyList()
            if (keywords.isNotEmpty()) {
                Text("Top Keywords", modifier = Modifier.padding(bottom = 8.dp))
                SharedTopKeywordsView(keywords, playFxSound = false)
            }
            val types = fileInfoViewModel.insights?.topTypes ?: emptyList()
            if (types.isNotEmpty()) {
                Text("Top Types", modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
                SharedTopTypesView(types, playFxSound = false)
            }
            // Army Rank is shown only to Pro subscribers.
            if (pro.subscribed) {
                // Army rankings are collected only on the subscribed path, so the flow is not
                // observed for anyone else. subscribed and notSubscribed are read as separate
                // properties of ProSubscription.
                val armyRankings by fileInfoViewModel.armyRankings.collectAsState()
                if (armyRankings.isNotEmpty()) {
                    Text("Army Rank", modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
                    // One rank view is drawn per entry, titled with the entry's name and passed
                    // its ranking and percent.
                    armyRankings.forEach { entry ->
                        SharedArmyRankView("Army Rank - ${entry.name}", entry.ranking, entry.percent, playFxSound = false)
                    }
                }
            }
            // Shown only when the insights, their unitComposition value and the resulting
            // collection are all present and non-empty.
            fileInfoViewModel.insights?.unitComposition?.value?.let { comp ->
                if (comp.isNotEmpty()) {
                    Text("Unit Composition", modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
                    SharedUnitCompositionView(comp)
                }
            }
            val snippets = fileInfoViewModel.insights?.snippets ?: emptyList()
            // Each snippet gets a heading from its keyword with the first character upper-cased,
            // for example "tactics" becomes "Tactics". Links open in the default browser, and a
            // malformed URI or an unsupported browse action is ignored.
            snippets.forEach { snippet ->
                Text(snippet.keyword.replaceFirstChar { it.uppercase() }, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
                SharedSnippetView(snippet = snippet, onLinkClick = { link ->
                    try {
                        Desktop.getDesktop().browse(URI(link))
                    } catch (_: Exception) { }
                })
            }
        }

        // Drawn after the column inside the same Box, so it covers the insights underneath.
        if (pro.notSubscribed) {
            InsightsProUpsellOverlay()
        }
    }
}

/**
 * Translucent overlay with a centered "upgrade" card, drawn on top of the insights panel for
 * non-subscribers.
 */
@Composable
private fun InsightsProUpsellOverlay() {
    // The surface colour at 0.88 alpha lets the insights show faintly through while the card stays
    // centred over them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.88f)),
        contentAlignment = Alignment.Center
    ) {
        // Fixed at 360 dp wide, so the card does not stretch with the window.
        Card(
            modifier = Modifier.width(360.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Outlined.Star,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Unlock more with Pro",
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The marketing text is a fixed string; it does not change with subscription
                // state.
                Text(
                    text = "AI-powered Insights unlock a quick prompt reminder, army ranking, unit composition charts, and more. Available to Pro users only.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
