/*
 * Supplies prebuilt composable lambdas for a header, a search field and filter chips, for callers
 * to pass as icon, placeholder or label slots. Colors are read from MaterialTheme when each lambda
 * runs, so they follow the enclosing theme.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_close_24
import org.jetbrains.compose.resources.painterResource

/**
 * The sort icon takes its size from the shared desktopHeaderIconSize value, while the others use
 * fixed sizes of 18, 16 and 14 dp. Both close icons load the same drawable through
 * painterResource.
 */
object `ComposableSingletons$DesktopResearchScreenKt` {

    // Sort icon in the header
    internal val sortIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Sort,
            contentDescription = "Sort",
            modifier = Modifier.size(desktopHeaderIconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // Search field placeholder
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search units, stratagems\u2026")
    }

    // Search field leading icon
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    // Search field clear icon
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            painterResource(Res.drawable.symbol_close_24),
            contentDescription = "Clear",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    // Remove icon on a filter chip
    internal val removeFilterIcon: @Composable () -> Unit = {
        Icon(
            painterResource(Res.drawable.symbol_close_24),
            contentDescription = "Remove",
            modifier = Modifier.size(14.dp)
        )
    }

    /**
     * Both clear labels take a RowScope receiver, so they can only run inside a Row-scoped slot
     * such as button content; this one uses the small label style.
     */
    internal val clearText: @Composable RowScope.() -> Unit = {
        Text("Clear", style = MaterialTheme.typography.labelSmall)
    }

    /**
     * Unlike clearText, this label sets no style, so it takes the text style of its caller.
     */
    internal val clearAllText: @Composable RowScope.() -> Unit = {
        Text("Clear all")
    }
}
