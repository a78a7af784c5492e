/*
 * Holds fixed Compose UI pieces as lambda values: button labels, dialog titles, a snackbar,
 * toolbar icons and tooltips. Each value is built once, when the object is first used, so callers
 * pass the same instance on every recomposition instead of creating a new lambda. Values with a
 * RowScope receiver fit slots that take row content, as Material buttons do, and TooltipScope
 * values fit tooltip slots. The other values fit plain title, text or icon slots. Each tooltip
 * wraps the matching label value, so the label and its tooltip show the same text.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.desktopapp.generated.resources.Res
import forces.desktopapp.generated.resources.symbol_edit_document_24
import forces.desktopapp.generated.resources.symbol_publish_24
import forces.forcescore.generated.resources.Res as CoreRes
import forces.forcescore.generated.resources.symbol_bar_chart_24
import forces.forcescore.generated.resources.symbol_text_snippet_24
import org.jetbrains.compose.resources.painterResource

// Composable lambdas of the main window and the roster view, shared as singletons.
internal object `ComposableSingletons$ForcesDesktopAppKt` {
    /**
     * The RowScope receiver lets this be passed straight into a row-based content slot, such as a
     * button's.
     */
    val goToRepositoriesLabel: @Composable RowScope.() -> Unit = {
        Text("Go to Repositories")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * This has no receiver, so it fits a plain title slot, as in a dialog, rather than a button.
     */
    val repositoryNotDownloadedTitle: @Composable () -> Unit = {
        Text("Repository Not Downloaded")
    }

    val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val editingNotSupportedTitle: @Composable () -> Unit = {
        Text("Editing Not Supported")
    }

    /**
     * Passes the SnackbarData through unchanged, so the message and action come from whoever
     * showed the snackbar.
     */
    val defaultSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(data)
    }

    /**
     * "More options" is the content description, the only text screen readers get for this
     * icon-only control.
     */
    val moreOptionsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            "More options",
            Modifier.size(desktopHeaderIconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Reads DesktopPlatform.fileManagerName each time the lambda runs, so the label follows
     * whatever that value is on the current platform.
     */
    val showInFileManagerLabel: @Composable () -> Unit = {
        Text(
            "Show in " + DesktopPlatform.fileManagerName,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * The null content description gives this icon no accessibility label of its own.
     */
    val showInFileManagerIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.FolderOpen,
            null,
            Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    val exportAsTextLabel: @Composable () -> Unit = {
        Text("Export as Text…")
    }

    /**
     * The tooltip reuses exportAsTextLabel so its text matches that lambda exactly. The icon in
     * exportAsTextIcon repeats "Export as Text…" as a separate literal, so both strings must be
     * changed together.
     */
    val exportAsTextTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = exportAsTextLabel)
    }

    /**
     * Uses the app's own resource bundle, while the Stratagems and Mathhammer icons use CoreRes.
     */
    val exportAsTextIcon: @Composable () -> Unit = {
        Icon(
            painterResource(Res.drawable.symbol_publish_24),
            "Export as Text…",
            Modifier.size(desktopHeaderIconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val stratagemsLabel: @Composable () -> Unit = {
        Text("Stratagems")
    }

    /**
     * Same pattern as the export tooltip: reuses stratagemsLabel, so changing that label changes
     * this tooltip too.
     */
    val stratagemsTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = stratagemsLabel)
    }

    val stratagemsIcon: @Composable () -> Unit = {
        Icon(
            painterResource(CoreRes.drawable.symbol_text_snippet_24),
            "Stratagems",
            Modifier.size(desktopHeaderIconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val mathhammerLabel: @Composable () -> Unit = {
        Text("Mathhammer")
    }

    val mathhammerTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = mathhammerLabel)
    }

    val mathhammerIcon: @Composable () -> Unit = {
        Icon(
            painterResource(CoreRes.drawable.symbol_bar_chart_24),
            "Mathhammer",
            Modifier.size(desktopHeaderIconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val fileDetailsLabel: @Composable () -> Unit = {
        Text("File Details")
    }

    /**
     * Unlike the other tooltips, this one has no matching icon value here.
     */
    val fileDetailsTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = fileDetailsLabel)
    }

    /**
     * The icon, the 4 dp spacer and the text sit side by side in the caller's row in this order.
     * Both the icon and the text say "Edit", so both strings must change together.
     */
    val editButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(Res.drawable.symbol_edit_document_24),
            "Edit",
            Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSecondaryContainer
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "Edit",
            style = MaterialTheme.typography.labelMedium
        )
    }

    val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * Plain text with no receiver, so it fits slots that take a simple composable, such as a
     * placeholder or label.
     */
    val thumbnailSearchLabel: @Composable () -> Unit = {
        Text("Thumbnail Search")
    }
}
