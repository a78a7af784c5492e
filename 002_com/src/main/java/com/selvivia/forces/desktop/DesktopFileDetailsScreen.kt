package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.SharedFileInfoRow
import com.selvivia.forcescore.compose.components.SharedSectionHeader
import com.selvivia.forcescore.compose.components.SharedSnippetView
import com.selvivia.forcescore.compose.components.SharedTopKeywordsView
import com.selvivia.forcescore.compose.components.SharedTopTypesView
import com.selvivia.forcescore.compose.components.SharedUnitCompositionView
import com.selvivia.forcescore.viewmodels.FileInfoViewModel
import com.selvivia.forcesmodels.ForceInterface

import java.awt.Desktop
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Desktop file details screen - shows file info and insights.
 */
@Composable
fun DesktopFileDetailsScreen(
    force: ForceInterface,
    fileInfoViewModel: FileInfoViewModel?,
    filePath: String?,
    onClose: () -> Unit
) {
    // The chosen tab survives recomposition but resets to Info when this screen leaves
    // composition.
    var selectedTab by remember { mutableStateOf(FileDetailsTab.Info) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // WindowTitle is drawn after this column in the same Box, so it sits on top; the top
            // padding keeps the tabs clear of it.
            Column(modifier = Modifier.fillMaxSize().padding(top = 32.dp)) {
                // The selected index comes from the enum ordinal, which matches the order that
                // entries iterates the tabs in.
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
                    FileDetailsTab.Info -> FileInfoTabContent(force, filePath)
                    FileDetailsTab.Insights -> InsightsTabContent(fileInfoViewModel)
                }
            }

            WindowTitle("File Details")
        }
    }
}

@Composable
private fun FileInfoTabContent(force: ForceInterface, filePath: String?, modifier: Modifier = Modifier) {
    // A missing or unreadable file gives a size of 0, which hides the Size row below rather than
    // showing "0 B".
    val fileSizeBytes = filePath?.let { path ->
        try {
            Files.size(Paths.get(path))
        } catch (e: Exception) {
            0L
        }
    } ?: 0L
    // Only "/" is treated as a separator; a path without one is shown whole as the name.
    val fileName = filePath?.substringAfterLast("/") ?: "Unknown"
    val fileSize = if (fileSizeBytes > 0) formatFileSize(fileSizeBytes) else null
    // Every occurrence of the home directory is replaced with "~", not just a leading one.
    val displayPath = filePath?.replace(System.getProperty("user.home") ?: "", "~") ?: "Unknown"
    val fileType = filePath?.let {
        when {
            // Only the .json check ignores case; any name not matching .rosz or .json is labelled
            // as .ros XML.
            it.endsWith(".rosz") -> "BattleScribe Archive (.rosz)"
            it.endsWith(".json", ignoreCase = true) -> "BattleScribe JSON (.json)"
            else -> "BattleScribe XML (.ros)"
        }
    }

    // File dates
    val fileAttrs = filePath?.let { path ->
        try {
            // If the attributes cannot be read, both dates stay null and the Created and Modified
            // rows are left out.
            Files.readAttributes(Paths.get(path), BasicFileAttributes::class.java)
        } catch (e: Exception) {
            null
        }
    }
    val createdDate = fileAttrs?.creationTime()?.let { formatDesktopDate(it.toMillis()) }
    val modifiedDate = fileAttrs?.lastModifiedTime()?.let { formatDesktopDate(it.toMillis()) }
    // A count of zero hides the Factions row.
    val subdivisionCount = force.subdivisions.size
    val battlescribeVersion = force.roster.battleScribeVersion ?: "Unknown"
    val gameSystemRevision = force.roster.gameSystemRevision ?: "Unknown"

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        SharedSectionHeader("File")

        SharedFileInfoRow("Name", fileName, Icons.Outlined.Description)
        if (fileSize != null) {
            SharedFileInfoRow("Size", fileSize, Icons.Outlined.Storage)
        }
        fileType?.let {
            SharedFileInfoRow("Type", it, Icons.Outlined.FileCopy)
        }
        createdDate?.let {
            SharedFileInfoRow("Created", it, Icons.Outlined.CalendarMonth)
        }
        modifiedDate?.let {
            SharedFileInfoRow("Modified", it, Icons.Outlined.EditCalendar)
        }
        SharedFileInfoRow("Location", displayPath, Icons.Outlined.FolderOpen)

        Spacer(modifier = Modifier.height(16.dp))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(16.dp))

        SharedSectionHeader("BattleScribe")

        SharedFileInfoRow("Version", battlescribeVersion, Icons.Outlined.Tag)
        force.roster.generatedBy?.let { generatedBy ->
            SharedFileInfoRow("Generated by", generatedBy, Icons.Outlined.Edit)
        }
        SharedFileInfoRow("System", force.gameSystem.displayName, Icons.Outlined.SportsEsports)
        SharedFileInfoRow("System Revision", gameSystemRevision, Icons.Outlined.Tag)
        if (subdivisionCount > 0) {
            SharedFileInfoRow("Factions", "$subdivisionCount", Icons.Outlined.Layers)
        }

        // Blank or null notes omit the whole Notes section, including its divider.
        force.roster.customNotes?.takeIf { it.isNotBlank() }?.let { notes ->
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(modifier = Modifier.height(16.dp))

            SharedSectionHeader("Notes")
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
            ) {
                Text(
                    text = notes,
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Sizes are shown in 1024-based units. KB uses integer division, so 1536 bytes shows "1 KB", while
 * 1572864 bytes shows "1.5 MB". The decimal separator follows the default locale.
 */
private fun formatFileSize(sizeInBytes: Long): String {
    return when {
        sizeInBytes < 1024 -> "$sizeInBytes B"
        sizeInBytes < 1024 * 1024 -> "${sizeInBytes / 1024} KB"
        else -> String.format("%.1f MB", sizeInBytes / (1024.0 * 1024.0))
    }
}

private fun formatDesktopDate(millis: Long): String {
    val date = Date(millis)
    val now = Date()
    val diff = now.time - date.time
    // Counts whole elapsed 24-hour periods, not calendar days. For example, something modified 23
    // hours ago shows "Today" even if that was the previous calendar day, and 3.5 days gives 3, so
    // "3 days ago".
    val days = diff / (1000 * 60 * 60 * 24)

    return when {
        days == 0L -> "Today"
        days == 1L -> "Yesterday"
        days < 7 -> "$days days ago"
        else -> {
            // Seven or more days back, the date is shown as abbreviated month, day and year in the
            // default locale.
            val formatter = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
            formatter.format(date)
        }
    }
}

@Composable
private fun InsightsTabContent(fileInfoViewModel: FileInfoViewModel?, modifier: Modifier = Modifier) {
    // With no view model, a placeholder is shown and nothing else is composed.
    if (fileInfoViewModel == null) {
        Column(
            modifier = modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("No insights available")
        }
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // A view model with null insights yields an empty scrolling column, not the placeholder.
        val topKeywords = fileInfoViewModel.insights?.topKeywords ?: emptyList()
        if (topKeywords.isNotEmpty()) {
            Text(
                text = "Top Keywords",
                modifier = Modifier.padding(bottom = 8.dp)
            )
            SharedTopKeywordsView(topKeywords)
        }

        val topTypes = fileInfoViewModel.insights?.topTypes ?: emptyList()
        if (topTypes.isNotEmpty()) {
            Text(
                text = "Top Types",
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
            )
            SharedTopTypesView(topTypes)
        }

        val unitComposition = fileInfoViewModel.insights?.unitComposition?.value
        // Null and empty compositions are both skipped, so no header appears without content.
        if (unitComposition != null && unitComposition.isNotEmpty()) {
            Text(
                text = "Unit Composition",
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
            )
            SharedUnitCompositionView(unitComposition)
        }

        val snippets = fileInfoViewModel.insights?.snippets ?: emptyList()

        snippets.forEach { snippet ->
            Text(
                text = snippet.keyword.replaceFirstChar { it.uppercase() },
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
            )
            SharedSnippetView(snippet) { url ->
                try {
                    // Catches malformed URLs and platforms where desktop browsing is unsupported.
                    Desktop.getDesktop().browse(URI(url))
                } catch (e: Exception) {
                    // Opening the link is best-effort; failures are ignored
                }
            }
        }
    }
}
