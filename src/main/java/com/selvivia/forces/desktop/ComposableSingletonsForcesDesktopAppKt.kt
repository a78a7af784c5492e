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

// Composable lambdas hoisted out of ForcesDesktopApp.kt, shared as singletons.
internal object `ComposableSingletons$ForcesDesktopAppKt` {
    val `lambda$1032356109`: @Composable RowScope.() -> Unit = {
        Text("Go to Repositories")
    }

    val `lambda$-860328501`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val `lambda$132415782`: @Composable () -> Unit = {
        Text("Repository Not Downloaded")
    }

    val `lambda$1665774084`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val `lambda$111546333`: @Composable () -> Unit = {
        Text("Editing Not Supported")
    }

    /**
     * Draws the default snackbar, taking message and action from the SnackbarData it is given.
     */
    val `lambda$-34348033`: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(data)
    }

    /**
     * Header icons share desktopHeaderIconSize so they keep one size; the inline icons here use a
     * fixed 16 dp instead.
     */
    val `lambda$1299315266`: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            "More options",
            Modifier.size(desktopHeaderIconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The file manager name is read each time this lambda composes, so the label follows whatever
     * DesktopPlatform reports.
     */
    val `lambda$1232870141`: @Composable () -> Unit = {
        Text(
            "Show in " + DesktopPlatform.fileManagerName,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * A null content description marks this icon as decorative, so accessibility services skip it
     * and rely on nearby text.
     */
    val `lambda$-410304`: @Composable () -> Unit = {
        Icon(
            Icons.Default.FolderOpen,
            null,
            Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    val `lambda$537234879`: @Composable () -> Unit = {
        Text("Export as Text…")
    }

    /**
     * The tooltip reuses lambda$537234879 so its text matches that lambda exactly. The icon in
     * lambda$1813607237 repeats "Export as Text…" as a separate literal, so both strings must be
     * changed together.
     */
    val `lambda$315644241`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `lambda$537234879`)
    }

    val `lambda$1813607237`: @Composable () -> Unit = {
        Icon(
            painterResource(Res.drawable.symbol_publish_24),
            "Export as Text…",
            Modifier.size(desktopHeaderIconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val `lambda$-1900388212`: @Composable () -> Unit = {
        Text("Stratagems")
    }

    /**
     * Same pairing as the export tooltip: "Stratagems" here and in the icon description below are
     * separate literals and must stay in step.
     */
    val `lambda$-1889115874`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `lambda$-1900388212`)
    }

    val `lambda$-1101237288`: @Composable () -> Unit = {
        Icon(
            painterResource(CoreRes.drawable.symbol_text_snippet_24),
            "Stratagems",
            Modifier.size(desktopHeaderIconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val `lambda$-2142085525`: @Composable () -> Unit = {
        Text("Mathhammer")
    }

    /**
     * "Mathhammer" appears again as the icon description below; change both together.
     */
    val `lambda$-2130813187`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `lambda$-2142085525`)
    }

    val `lambda$-1342934601`: @Composable () -> Unit = {
        Icon(
            painterResource(CoreRes.drawable.symbol_bar_chart_24),
            "Mathhammer",
            Modifier.size(desktopHeaderIconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val `lambda$-867041496`: @Composable () -> Unit = {
        Text("File Details")
    }

    val `lambda$932720186`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `lambda$-867041496`)
    }

    /**
     * Button content laid out in a row: icon, a 4 dp gap, then the label.
     */
    val `lambda$468151892`: @Composable RowScope.() -> Unit = {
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

    val `lambda$-1497577260`: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    val `lambda$-1468748120`: @Composable () -> Unit = {
        Text("Thumbnail Search")
    }
}
