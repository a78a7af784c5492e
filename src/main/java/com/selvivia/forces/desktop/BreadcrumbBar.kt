/*
 * Turns a file path into a row of clickable breadcrumb crumbs for a desktop Compose window.
 * buildBreadcrumbSegments produces folder segments, starting at the user's home directory when the
 * path is inside it and otherwise covering the last three folders, followed by exactly one file
 * segment. BreadcrumbBar lays these out with separators. Each folder crumb opens a menu of .ros,
 * .rosz and .json files in that folder, and the file crumb opens a file-info menu. Each crumb
 * keeps its own expanded and hover state, and in edit mode crumbs ignore clicks and hover.
 */
package com.selvivia.forces.desktop

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import java.awt.Desktop
import java.io.File

/**
 * Breadcrumb bar that shows the file's directory path as clickable segments.
 * Folder segments: clicking opens a dropdown listing roster files in that folder.
 * Folder names before the last one are shown as "…" unless hovered or opened.
 * File segment (last): clicking opens a dropdown with file info and the containing folder.
 */
@Composable
fun BreadcrumbBar(
    filePath: String,
    onOpenRoster: (String) -> Unit,
    onOpenRosterInNewWindow: (String) -> Unit = {},
    onShowFileInfo: () -> Unit = {},
    isEditMode: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Keyed on filePath, so the segment list is rebuilt only when the path changes, not on every
    // recomposition.
    val segments = remember(filePath) { buildBreadcrumbSegments(filePath) }
    // Folder segments include the directory path only; the file segment is handled separately
    val folderSegments = segments.filterNot { it.isFile }
    // The builder always appends one file segment last, so this is non-null for its output; the
    // null check below only guards the type.
    val fileSegment = segments.lastOrNull { it.isFile }

    // Collapsed folder names widen to full text on hover, and the 400 ms size animation smooths
    // that width change for the whole row.
    Row(
        modifier = modifier.animateContentSize(animationSpec = tween(400)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every folder except the nearest parent is collapsible. For ~ › rosters › army, both ~
        // and rosters get collapsed = true and army is always shown in full.
        folderSegments.forEachIndexed { index, segment ->
            if (index > 0) {
                Separator()
            }
            FolderBreadcrumb(
                segment = segment,
                collapsed = index < folderSegments.lastIndex,
                isEditMode = isEditMode,
                onOpenRoster = onOpenRoster,
                onOpenRosterInNewWindow = onOpenRosterInNewWindow
            )
        }

        if (fileSegment != null) {
            // A file with no folder crumbs in front of it gets no leading separator.
            if (folderSegments.isNotEmpty()) {
                Separator()
            }
            FileBreadcrumb(
                segment = fileSegment,
                isEditMode = isEditMode,
                onShowFileInfo = onShowFileInfo
            )
        }
    }
}

@Composable
private fun Separator() {
    Text(
        " › ",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun FolderBreadcrumb(
    segment: BreadcrumbSegment,
    collapsed: Boolean,
    isEditMode: Boolean,
    onOpenRoster: (String) -> Unit,
    onOpenRosterInNewWindow: (String) -> Unit
) {
    // Each folder crumb owns its menu state, so opening one crumb's menu does not affect the
    // others.
    var expanded by remember { mutableStateOf(false) }
    // listFiles gives null when the path is not a readable directory, and that becomes an empty
    // list. The listing is remembered per folder path, so files added later appear only after the
    // path key changes. The extension match is case-sensitive, while sorting ignores case.
    val rosterFiles = remember(segment.fullPath) {
        File(segment.fullPath).listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".ros") || it.name.endsWith(".rosz") || it.name.endsWith(".json")) }
            ?.sortedBy { it.name.lowercase() }
            ?: emptyList()
    }
    val handCursor = remember { PointerIcon(Cursor(Cursor.HAND_CURSOR)) }
    val interactionSource = remember { MutableInteractionSource() }
    // Hover state drives both the expanded label and the brighter colour below.
    val isHovered by interactionSource.collectIsHoveredAsState()

    // Names of three characters or fewer are never shortened, so "~" and "abc" stay visible. A
    // collapsed "Documents" shows "…" until it is hovered or its menu is open.
    val displayText = if (collapsed && segment.name.length > 3 && !isHovered && !expanded) "…" else segment.name

    Box(contentAlignment = Alignment.TopStart) {
        // In edit mode hover is disabled and the click and hand cursor are left out, so the label
        // stays at a flat 0.5 alpha and cannot open the menu.
        Text(
            text = displayText,
            color = if (isEditMode) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = if (isHovered || expanded) 0.7f else 0.5f),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .hoverable(interactionSource, enabled = !isEditMode)
                .then(if (!isEditMode) Modifier.clickable { expanded = true } else Modifier)
                .then(if (!isEditMode) Modifier.pointerHoverIcon(handCursor) else Modifier)
                .padding(horizontal = 4.dp, vertical = 2.dp)
                .animateContentSize(animationSpec = tween(400))
        )

        // Caps the menu at 300 dp so a folder with many roster files does not grow past that
        // height.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 300.dp)
        ) {
            // An empty folder still gets a menu, with one disabled placeholder entry in place of
            // file rows.
            if (rosterFiles.isEmpty()) {
                DropdownMenuItem(
                    text = { Text("No roster files", style = MaterialTheme.typography.bodySmall) },
                    onClick = {},
                    enabled = false
                )
            } else {
                rosterFiles.forEach { file ->
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    file.name,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )
                                Spacer(Modifier.width(8.dp))
                                // The icon has its own click handler, so clicking it opens the
                                // roster in a new window instead of running the row's onClick.
                                // Both paths close the menu before calling back.
                                Icon(
                                    Icons.AutoMirrored.Filled.OpenInNew,
                                    contentDescription = "Open in new window",
                                    modifier = Modifier
                                        .size(16.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .clickable {
                                            expanded = false
                                            onOpenRosterInNewWindow(file.absolutePath)
                                        }
                                        .pointerHoverIcon(handCursor),
                                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                                )
                            }
                        },
                        onClick = {
                            expanded = false
                            onOpenRoster(file.absolutePath)
                        }
                    )
                }
            }
            // The divider and the folder-open item appear whether or not roster files were found.
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Open in Finder", style = MaterialTheme.typography.bodySmall) },
                onClick = {
                    expanded = false
                    runCatching { Desktop.getDesktop().open(File(segment.fullPath)) }
                }
            )
        }
    }
}

/**
 * Shows the file name at higher opacity than the folder crumbs. Its menu offers file info through
 * the caller's callback and opening the parent folder through the desktop shell.
 */
@Composable
private fun FileBreadcrumb(
    segment: BreadcrumbSegment,
    isEditMode: Boolean,
    onShowFileInfo: () -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    val handCursor = remember { PointerIcon(Cursor(Cursor.HAND_CURSOR)) }
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // segment.fullPath here is the path as the caller gave it. A bare name such as "army.ros" has
    // no parent, so the containing-folder item is hidden.
    val parentPath = remember(segment.fullPath) { File(segment.fullPath).parent }

    Box(contentAlignment = Alignment.TopStart) {
        Text(
            text = segment.name,
            color = if (isEditMode) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = if (isHovered || expanded) 0.9f else 0.7f),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .hoverable(interactionSource, enabled = !isEditMode)
                .then(if (!isEditMode) Modifier.clickable { expanded = true } else Modifier)
                .then(if (!isEditMode) Modifier.pointerHoverIcon(handCursor) else Modifier)
                .padding(horizontal = 4.dp, vertical = 2.dp)
        )

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Closes the menu before handing control to onShowFileInfo.
            DropdownMenuItem(
                text = { Text("File Info", style = MaterialTheme.typography.bodySmall) },
                onClick = {
                    expanded = false
                    onShowFileInfo()
                }
            )
            if (parentPath != null) {
                DropdownMenuItem(
                    text = { Text("Open Containing Folder", style = MaterialTheme.typography.bodySmall) },
                    onClick = {
                        expanded = false
                        runCatching { Desktop.getDesktop().open(File(parentPath)) }
                    }
                )
            }
        }
    }
}

/**
 * Works only on path strings through File; it reads no directory contents. A path with no
 * directory part skips the home lookup and returns a single file segment.
 */
private fun buildBreadcrumbSegments(filePath: String): List<BreadcrumbSegment> {
    val file = File(filePath)
    val segments = mutableListOf<BreadcrumbSegment>()

    // Folder chain from home to parent directory
    val parentPath = file.parent ?: return listOf(BreadcrumbSegment(file.name, filePath, isFile = true))
    val home = System.getProperty("user.home") ?: ""
    val allSegments = mutableListOf<File>()

    // Walks up the parent chain and inserts each folder at the front, so the list runs from root
    // to parent. For /Users/a/rosters/army.ros it becomes [/, /Users, /Users/a, /Users/a/rosters].
    var current: File? = File(parentPath)
    while (current != null) {
        allSegments.add(0, current)
        current = current.parentFile
    }

    // Matching is exact string equality on absolute paths, so a home path spelled differently,
    // such as one with a trailing separator, is not found.
    val homeIndex = allSegments.indexOfFirst { it.absolutePath == home }
    // With home /Users/a, the example keeps [/Users/a, /Users/a/rosters]. Outside home, /opt/x/y/z
    // keeps only [/opt/x, /opt/x/y, /opt/x/y/z].
    val pathSegments = if (homeIndex >= 0) allSegments.subList(homeIndex, allSegments.size) else allSegments.takeLast(3)

    pathSegments.forEachIndexed { i, dir ->
        val name = if (i == 0 && dir.absolutePath == home) "~" else dir.name
        segments.add(BreadcrumbSegment(name, dir.absolutePath, isFile = false))
    }

    // File name as the last segment
    segments.add(BreadcrumbSegment(file.name, filePath, isFile = true))

    // Folder segments carry absolute paths. The file segment carries filePath unchanged.
    return segments
}

/**
 * name is the label to display, fullPath is the path used for listing and opening, and isFile
 * separates the single trailing file crumb from the folder crumbs.
 */
private data class BreadcrumbSegment(val name: String, val fullPath: String, val isFile: Boolean)
